package com.renrovex.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * Device id, navigation bar and screen wake-up.
 */
public class DeviceUtils {
    private static final String TAG = LogUtil.makeLogTag(DeviceUtils.class);
    private static final long WAKEUP_MILLIS = 3000;

    /** The device's ANDROID_ID; null when the system has none. */
    public static String getUniqueID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Whether the system shows an on-screen navigation bar. */
    public static boolean checkDeviceHasNavigationBar() {
        Resources resources = Resources.getSystem();
        // getIdentifier returns 0 when the system has no such resource, and that counts as no
        // navigation bar.
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && resources.getBoolean(id);
    }

    /** Turns the screen on for a moment, so that a new notification is seen. */
    public static void wakeupScreen(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Nothing is done when the screen is already on or the power service is missing.
        if (pm == null || pm.isScreenOn()) {
            return;
        }
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
        // The timed acquire releases the lock by itself after 3 s, so no release call follows.
        wakeLock.acquire(WAKEUP_MILLIS);
    }
}
