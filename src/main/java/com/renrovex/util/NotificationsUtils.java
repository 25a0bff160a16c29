package com.renrovex.util;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Whether the user lets the app post notifications.
 */
public class NotificationsUtils {

    public static boolean isNotificationEnabled(Context context) {
        // Reads the user's app-wide notification switch, not any single channel.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
