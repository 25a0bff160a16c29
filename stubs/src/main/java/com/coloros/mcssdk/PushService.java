/**
 * Stand-in for the OPPO push SDK service base: the push service starts the app's subclass with
 * action com.coloros.mcs.action.RECEIVE_MCS_MESSAGE and the extras "messageType" ("command",
 * "app" for a notification message, "spt" for a pass-through message) and "content"; each becomes
 * the matching processMessage call.
 */
package com.coloros.mcssdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.coloros.mcssdk.mode.AppMessage;
import com.coloros.mcssdk.mode.CommandMessage;
import com.coloros.mcssdk.mode.SptDataMessage;

public class PushService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String content = intent.getStringExtra("content");
            String type = String.valueOf(intent.getStringExtra("messageType"));
            if (type.equals("command")) {
                processMessage(getApplicationContext(), new CommandMessage(content));
            } else if (type.equals("app")) {
                processMessage(getApplicationContext(), new AppMessage(content));
            } else if (type.equals("spt")) {
                processMessage(getApplicationContext(), new SptDataMessage(content));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void processMessage(Context context, CommandMessage message) {
    }

    public void processMessage(Context context, AppMessage message) {
    }

    public void processMessage(Context context, SptDataMessage message) {
    }
}
