package com.renrovex.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Opens the system pages where the user grants the app its permissions.
 */
public class PermissionPageUtils {
    /** Request code of the install-permission page; updateActivity and MainActivity wait for it. */
    public static final int INSTALL_PERMISSION_REQUEST_CODE = 10086;

    private final Context mContext;

    public PermissionPageUtils(Context context) {
        mContext = context;
    }

    /** Opens the app's settings page, where its permissions are switched on. */
    public void jumpPermissionPage() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + mContext.getPackageName()));
        // The context may not be an activity, and then starting one needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /** Whether the app may install packages (always so before Android 8). */
    public static boolean haveInstallPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // canRequestPackageInstalls exists only from API 26, hence the version check.
            return activity.getPackageManager().canRequestPackageInstalls();
        }
        return true;
    }

    public static void startInstallPermissionSettingActivity(Activity activity) {
        // Only for API 26 and up, where this settings action exists. The package: URI opens the
        // page for this app alone.
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, INSTALL_PERMISSION_REQUEST_CODE);
    }
}
