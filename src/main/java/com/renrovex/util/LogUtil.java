package com.renrovex.util;

import android.util.Log;

import java.io.File;

/**
 * Log tags and the clean-up of old log files.
 */
public class LogUtil {
    // android.util.Log rejects tags longer than 23 characters before API 26.
    private static final int MAX_LOG_TAG_LENGTH = 23;

    private static final String TAG = makeLogTag(LogUtil.class);

    public static String makeLogTag(Class<?> cls) {
        String name = cls.getSimpleName();
        // For example "XiaomiPushMessageReceiver" (25 characters) becomes
        // "XiaomiPushMessageReceiv".
        if (name.length() > MAX_LOG_TAG_LENGTH) {
            return name.substring(0, MAX_LOG_TAG_LENGTH);
        }
        return name;
    }

    /**
     * Deletes the files in dir that were last modified more than days days ago.
     */
    public static void removeFileByTime(String dir, int days) {
        File[] files = new File(dir).listFiles();
        // Null when dir is missing or is not a directory.
        if (files == null) {
            return;
        }
        // 24L makes the product long: 30 days is 2,592,000,000 ms, past int's range. With 0 days
        // every file older than now goes; subdirectories are left alone.
        long deadline = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
        for (File file : files) {
            if (file.isFile() && file.lastModified() < deadline) {
                Log.d(TAG, "delete old log file: " + file.getPath());
                file.delete();
            }
        }
    }
}
