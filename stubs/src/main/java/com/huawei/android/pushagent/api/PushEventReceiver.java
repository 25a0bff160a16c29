/**
 * Stand-in for the Huawei Push 2.x SDK event receiver: turns the broadcasts of the push service
 * (the manifest actions of the app's subclass) into its callbacks, the intent extras as the Bundle:
 * - com.huawei.android.push.intent.REGISTRATION, "device_token": onToken (PushManager.requestToken);
 * - com.huawei.android.push.intent.RECEIVE, "msg_data" (byte[]): onPushMsg, a pass-through message;
 * - com.huawei.android.push.intent.CLICK, "event" (NOTIFICATION_OPENED, the default, or
 *   NOTIFICATION_CLICK_BTN), "pushMsg", "pushNotifyId": onEvent, a notification click;
 * - com.huawei.intent.action.PUSH_STATE, "reportType", "isReportSuccess": onEvent PLUGINRSP.
 */
package com.huawei.android.pushagent.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.android.pushagent.PushReceiver;

public abstract class PushEventReceiver extends PushReceiver {
    static final String ACTION_REGISTRATION = "com.huawei.android.push.intent.REGISTRATION";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        String action = String.valueOf(intent.getAction());
        if (ACTION_REGISTRATION.equals(action)) {
            onToken(context, extras.getString("device_token"), extras);
        } else if ("com.huawei.android.push.intent.RECEIVE".equals(action)) {
            onPushMsg(context, extras.getByteArray("msg_data"), extras);
        } else if ("com.huawei.android.push.intent.CLICK".equals(action)) {
            String event = extras.getString("event", Event.NOTIFICATION_OPENED.name());
            onEvent(context, Event.valueOf(event), extras);
        } else if ("com.huawei.intent.action.PUSH_STATE".equals(action)) {
            onEvent(context, Event.PLUGINRSP, extras);
        }
    }

    public void onToken(Context context, String token, Bundle extras) {
    }

    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        return false;
    }

    public void onEvent(Context context, Event event, Bundle extras) {
    }
}
