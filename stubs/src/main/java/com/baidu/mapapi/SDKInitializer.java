// Stand-in for the Baidu map SDK's SDKInitializer (not served). Its key check is a licence check against
// Baidu's key server, which is not reachable here: initialize() answers it with a PERMISSION_CHECK_ERROR
// broadcast to the app and never with PERMISSION_CHECK_OK.
package com.baidu.mapapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class SDKInitializer {
    public static final String SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_OK = "com.baidu.mapapi.PERMISSION_CHECK_OK";
    public static final String SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_ERROR = "com.baidu.mapapi.PERMISSION_CHECK_ERROR";
    public static final String SDK_BROADTCAST_ACTION_STRING_NETWORK_ERROR = "com.baidu.mapapi.NETWORK_ERROR";
    public static final String SDK_BROADCAST_INTENT_EXTRA_INFO_KEY_ERROR_CODE = "error_code";

    /** The error code of a key check that no key server answered. */
    private static final int KEY_CHECK_REFUSED = -1;

    public static void initialize(Context context) {
        final Context app = context.getApplicationContext();
        // Posted, as the key check answers after initialize() returns and the receivers are registered.
        new Handler(Looper.getMainLooper()).post(() -> {
            Intent refused = new Intent(SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_ERROR);
            refused.setPackage(app.getPackageName());
            refused.putExtra(SDK_BROADCAST_INTENT_EXTRA_INFO_KEY_ERROR_CODE, KEY_CHECK_REFUSED);
            app.sendBroadcast(refused);
        });
    }
}
