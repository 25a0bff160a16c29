package com.renrovex.tools;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Facts about the build of the running app.
 */
public class AppInfo {

    /** Whether the APK is a debuggable (debug) build. */
    public static boolean isApkInDebug(Context context) {
        // Set by android:debuggable in the merged manifest, which debug builds turn on.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
