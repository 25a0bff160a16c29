/*
 * Handles the Xiaomi push SDK's registration result. It takes the first command argument as the
 * registration id, stores it in AppDataUtils and then tells MainApplication, but only for a
 * successful register command.
 */
package com.renrovex.util;

import android.content.Context;
import android.util.Log;

import com.renrovex.fatboy.MainApplication;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

/**
 * 小米推送服务接收器
 */
public class XiaomiPushMessageReceiver extends PushMessageReceiver {
    private final String TAG = "XiaomiPushMessageReceiver";

    /**
     * 注册结果：保存regId，并通知JS注册成功
     */
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        List<String> arguments = message.getCommandArguments();
        String regId = (arguments != null && arguments.size() > 0) ? arguments.get(0) : null;
        Log.d(TAG, "onReceiveRegisterResult regId = " + regId);
        // A result for another command, or an empty or missing id, is only logged, and nothing is
        // stored.
        if (MiPushClient.COMMAND_REGISTER.equals(message.getCommand()) && regId != null && regId.length() != 0) {
            AppDataUtils.getInstance().setXiaomiRegId(regId);
            ((MainApplication) context.getApplicationContext()).setPushRegisterResult();
        }
    }
}
