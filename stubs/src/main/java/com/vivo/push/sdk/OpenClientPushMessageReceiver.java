/**
 * Stand-in for the vivo push SDK receiver base: the push service broadcasts
 * com.vivo.pushclient.action.RECEIVE to the app with the extra "type": "regId" (with "regId")
 * becomes onReceiveRegId (PushClient.turnOnPush), "notificationClicked" (with "msgId" (long) and
 * "skipContent") becomes onNotificationMessageClicked.
 */
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UPSNotificationMessage;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String type = String.valueOf(intent.getStringExtra("type"));
        if (type.equals("regId")) {
            onReceiveRegId(context, intent.getStringExtra("regId"));
        } else if (type.equals("notificationClicked")) {
            onNotificationMessageClicked(context,
                    new UPSNotificationMessage(intent.getLongExtra("msgId", 0), intent.getStringExtra("skipContent")));
        }
    }

    public void onReceiveRegId(Context context, String regId) {
    }

    public void onNotificationMessageClicked(Context context, UPSNotificationMessage message) {
    }
}
