/*
 * Notification constants: string keys naming the notification type, plus int codes for the
 * notification source and the app's run state.
 */
package com.renrovex.util;

public class Constants {
    public static final String TT_Notification_Type = "TT_Notification_Type";
    public static final String TT_Notification_Type_Local = "TT_Notification_Type_Local";
    public static final String TT_Notification_Type_Remote_Push = "TT_Notification_Type_Remote_Push";

    public static final int TT_Notification_remote_push = 0;
    public static final int TT_Notification_Local = 1;

    /**
     * App state codes rise from 0 (not launched) through 1 (background) to 2 (foreground).
     */
    public static final int TT_Notification_AppInForceground = 2;
    public static final int TT_Notification_AppInBackground = 1;
    public static final int TT_Notification_AppNotLaunched = 0;
}
