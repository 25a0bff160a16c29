package com.renrovex.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/**
 * The unread count that launchers show on the app icon.
 */
public class BadgeUtil {
    private static final String TAG = LogUtil.makeLogTag(BadgeUtil.class);

    /**
     * Sets the icon's count back to 0: the launcher broadcast that most launchers read, and the
     * badge provider of Huawei's launcher. Clearing needs no icon, so iconRes is not used.
     */
    public static void resetBadgeCount(Context context, int iconRes) {
        // getLaunchIntentForPackage gives null when the package has no launcher activity, and both
        // badge paths are keyed to that activity's class.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName launcher = launch == null ? null : launch.getComponent();
        if (launcher == null) {
            Log.e(TAG, "no launcher activity, badge not reset");
            return;
        }
        // The broadcast and the Huawei call both name the launcher activity's package and class; a
        // count of 0 clears the badge.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", 0);
        intent.putExtra("badge_count_package_name", launcher.getPackageName());
        intent.putExtra("badge_count_class_name", launcher.getClassName());
        context.sendBroadcast(intent);

        Bundle extra = new Bundle();
        extra.putString("package", launcher.getPackageName());
        extra.putString("class", launcher.getClassName());
        extra.putInt("badgenumber", 0);
        // ContentResolver.call throws when no provider has this authority; catching it keeps the
        // broadcast above as the only effect.
        try {
            context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                    "change_badge", null, extra);
        } catch (Exception e) {
            // Not a Huawei launcher.
            Log.d(TAG, "no Huawei badge provider: " + e.getMessage());
        }
    }
}
