/*
 * Receives OPPO push service messages, and each handler calls the superclass first. Command
 * messages are only logged. App messages and pass-through data messages are forwarded to
 * TTUtility.checkPushMsg with different argument patterns.
 */
package com.renrovex.util;

import android.content.Context;
import android.util.Log;

import com.coloros.mcssdk.PushService;
import com.coloros.mcssdk.mode.AppMessage;
import com.coloros.mcssdk.mode.CommandMessage;
import com.coloros.mcssdk.mode.SptDataMessage;
import com.renrovex.react.TTUtility;

public class oppoPushMessageService extends PushService {
    public static final String TAG = LogUtil.makeLogTag(oppoPushMessageService.class);

    @Override
    public void processMessage(Context context, CommandMessage commandMessage) {
        super.processMessage(context, commandMessage);
        Log.d(TAG, "命令消息：" + commandMessage.getContent());
    }

    @Override
    public void processMessage(Context context, AppMessage appMessage) {
        super.processMessage(context, appMessage);
        String str = appMessage.getContent();

        Log.d(TAG, "推送：" + str);
        // The same content is passed as both the first and the second argument.
        TTUtility.checkPushMsg(str,appMessage.getContent(),"",2,0);
    }

    @Override
    public void processMessage(Context context, SptDataMessage sptDataMessage) {
        // This handler gives the superclass the application context, where the other two handlers
        // pass the given context.
        super.processMessage(context.getApplicationContext(), sptDataMessage);
        String str = sptDataMessage.getContent();
        Log.d(TAG, "透传：" + str);
        // A null content is replaced by "" before forwarding, and the first argument is always "".
        TTUtility.checkPushMsg("",str == null ? "" : str,"",3,2);
    }
}
