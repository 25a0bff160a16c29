/**
 * Stand-in for the Huawei Push 2.x SDK PushManager: requestToken makes a token from the device and
 * the app and broadcasts it to the app's PushEventReceiver, as the push service does.
 */
package com.huawei.android.pushagent.api;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.util.UUID;

public class PushManager {
    public static void requestToken(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String token = UUID.nameUUIDFromBytes(("huawei/" + androidId + "/" + context.getPackageName()).getBytes())
                .toString().replace("-", "");
        Intent intent = new Intent(PushEventReceiver.ACTION_REGISTRATION).setPackage(context.getPackageName());
        intent.putExtra("device_token", token);
        context.sendBroadcast(intent);
    }
}
