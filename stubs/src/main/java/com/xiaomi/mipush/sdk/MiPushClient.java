/**
 * Stand-in for the Xiaomi push SDK MiPushClient: registerPush makes a reg id from the device, the
 * app and the app id, and broadcasts the registration result (action
 * com.xiaomi.mipush.RECEIVE_MESSAGE, extras "command" "register" and "regId") to the app, where
 * the app's PushMessageReceiver takes it.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import java.util.UUID;

public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";

    public static void registerPush(Context context, String appId, String appKey) {
        if (appId == null || appId.isEmpty() || appKey == null || appKey.isEmpty()) {
            Log.e("MiPushClient", "registerPush: appId and appKey are required");
            return;
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Here the reg id is made locally; the real MiPush SDK gets it from Xiaomi's server.
        String regId = UUID.nameUUIDFromBytes(("xiaomi/" + androidId + "/" + context.getPackageName() + "/" + appId).getBytes())
                .toString();
        Intent intent = new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(context.getPackageName());
        intent.putExtra("command", COMMAND_REGISTER);
        intent.putExtra("regId", regId);
        context.sendBroadcast(intent);
    }
}
