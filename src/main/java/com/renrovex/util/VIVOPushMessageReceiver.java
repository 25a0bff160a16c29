/*
 * Receives vivo push callbacks. It stores a non-empty registration id in AppDataUtils and logs
 * notification taps with their message id and skip content.
 */
package com.renrovex.util;

import android.content.Context;
import android.util.Log;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

/**
 * vivo 推送服务接收器
 */

public class VIVOPushMessageReceiver extends OpenClientPushMessageReceiver {
    private final String TAG = "VIVOPushMessageReceiver";

    /**
     * TOKEN 的接收
     */
    @Override
    public void onReceiveRegId(Context context, String regId) {
        Log.d(TAG, "onReceiveRegId regId = " + regId);
        // Null or empty ids are ignored, so any previously stored id is kept.
        if (regId != null && regId.length() != 0) {
            AppDataUtils.getInstance().setVIVOPushRegId(regId);
        }
    }

    /**
     * 针对推送通知的点击回调接口，目前仅记录日志
     */
    @Override
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage ups) {
        String customContent = ups.getSkipContent();
        Log.d(TAG, "通知点击 msgId " + ups.getMsgId() + " ;customContent=" + customContent);
    }

}
