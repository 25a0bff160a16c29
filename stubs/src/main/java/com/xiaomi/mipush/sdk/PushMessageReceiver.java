/**
 * Stand-in for the Xiaomi push SDK receiver base: the SDK broadcasts com.xiaomi.mipush.RECEIVE_MESSAGE to the app;
 * the command "register" (with "regId", MiPushClient.registerPush) becomes onReceiveRegisterResult.
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String command = intent.getStringExtra("command");
        if (MiPushClient.COMMAND_REGISTER.equals(command)) {
            onReceiveRegisterResult(context,
                    new MiPushCommandMessage(command, Collections.singletonList(intent.getStringExtra("regId"))));
        }
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
