/*
 * Wraps java.io.File checks that return false for a null path. It also computes a file's MD5 as
 * upper-case hex by streaming the file through MessageDigest, takes the extension from a file
 * name, and passes bitmap encoding to TTWeChat. The MD5 helper builds on isFile.
 */
package com.renrovex.util;

import android.graphics.Bitmap;

import com.renrovex.react.TTWeChat;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * File checks, file MD5 and bitmap encoding.
 */
public class FileUtils {
    private static final String TAG = LogUtil.makeLogTag(FileUtils.class);

    public static boolean isFileExists(String path) {
        return path != null && isFileExists(new File(path));
    }

    public static boolean isFileExists(File file) {
        return file != null && file.exists();
    }

    public static boolean isDir(String path) {
        return path != null && new File(path).isDirectory();
    }

    public static boolean isFile(String path) {
        return path != null && new File(path).isFile();
    }

    /** Upper-case hex MD5 of a file's content, or null when the file cannot be read. */
    public static String getFileMD5ToString(String path) {
        // Null paths, missing paths and directories return null here, before any stream is opened
        // and without a logged exception.
        if (!isFile(path)) {
            return null;
        }
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(path);
            // Reading in 8 KB chunks keeps large files out of memory; only the len bytes actually
            // read go into the digest.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // b & 0xff keeps each byte in 0..255, so -1 prints as FF. The 16 digest bytes give
                // two digits each, 32 characters in all.
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Extension of the file name in path, without the dot; "" when it has none. */
    public static String getFileExtension(String path) {
        if (path == null) {
            return "";
        }
        String name = new File(path).getName();
        // Only the last path segment is searched. /a.b/c gives "" because the dot is in a
        // directory, "x.tar.gz" gives "gz", and "name." gives "".
        int dot = name.lastIndexOf('.');
        return dot == -1 ? "" : name.substring(dot + 1);
    }

    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        return TTWeChat.bmpToByteArray(bmp, needRecycle);
    }
}
