/*
 * Receives Huawei push events. It stores the registration token in AppDataUtils. For pass-through
 * messages, it parses the bytes as JSON and forwards the ext and timeStamp fields to
 * TTUtility.checkPushMsg. On a notification tap, it cancels that notification and forwards its
 * pushMsg extra. Plugin report events are only logged.
 */
package com.renrovex.util;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.huawei.android.pushagent.PushReceiver;
import com.huawei.android.pushagent.api.PushEventReceiver;
import com.renrovex.react.TTUtility;

import org.json.JSONObject;

/**
 * 华为推送服务接收器
 */
public class HwPushMessageReceiver extends PushEventReceiver {
    private final String TAG = "HwPushMessageReceiver";
    /**
     * Holds the latest token for this receiver instance. The shared copy is the one passed to
     * AppDataUtils.
     */
    private String mToken = "";


    /**
     * 接收token并保存
     */
    @Override
    public void onToken(Context context, String token, Bundle extras) {
        // belongId is read only for the log line.
        String belongId = extras.getString("belongId");
        Log.d(TAG, "获取token和belongId成功，token = " + token + ",belongId = " + belongId);
        mToken = token;
        AppDataUtils.getInstance().setHuaweiToken(token);
    }

    @Override
    public boolean onPushMsg(Context context, byte[] pushMsg, Bundle bundle) {
        Log.d(TAG, "onPushMsg");
        try {
            Log.e(TAG, "收到一条透传消息： " + new String(pushMsg, "UTF-8"));
            String content = new String(pushMsg, "UTF-8");
            // Newlines and tabs are removed everywhere before parsing, including inside string
            // values. For example, a value "a<tab>b" becomes "ab".
            content = content.replaceAll("\n", "");
            content = content.replaceAll("\t", "");
            JSONObject jsonObject = new JSONObject(content);
            String attachMsgStr = null;
            String timeStamp = "";
            // Both fields are read inside one try block. If ext is present but timeStamp is
            // missing, ext is kept and timeStamp stays "". If ext is missing, timeStamp is never
            // read.
            try {
                attachMsgStr = jsonObject.getString("ext");
                timeStamp = jsonObject.getString("timeStamp");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(attachMsgStr!=null){
                TTUtility.checkPushMsg("",attachMsgStr,timeStamp,3,2);
            }else{
                Log.e(TAG, "ext 字段不存在");
            }
            // true is returned once the JSON has parsed, even when ext was missing. Only a
            // decoding or parse failure returns false.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * 处理通知点击及插件上报结果事件
     */
    @Override
    public void onEvent(Context context, PushReceiver.Event event, Bundle extras) {
        Log.d(TAG, "华为  收到推送消息");
        // Opening a notification and tapping one of its buttons are handled the same way.
        if (PushReceiver.Event.NOTIFICATION_OPENED.equals(event) || PushReceiver.Event.NOTIFICATION_CLICK_BTN.equals(event)) {
            int notifyId = extras.getInt("pushNotifyId", 0);
            // 0 is the default for a missing pushNotifyId extra, so cancel is skipped in that
            // case.
            if (0 != notifyId) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(notifyId);
            }
            Log.e(TAG, "收到通知附加消息： " + extras.getString("pushMsg"));
            //在点击状态栏时需要解析extras.getString("pushMsg")
            String content = extras.getString("pushMsg");
            // This path passes null as the first argument, where the pass-through path passes "".
            TTUtility.checkPushMsg(null,content,"",4,0);
        } else if (PushReceiver.Event.PLUGINRSP.equals(event)) {
            final int TYPE_LBS = 1;
            final int TYPE_TAG = 2;
            // A missing reportType defaults to -1, which matches neither constant, so the logged
            // prefix stays empty.
            int refreshType = extras.getInt("reportType", -1);
            boolean isSuccess = extras.getBoolean("isReportSuccess", false);
            String content = "";
            if (TYPE_LBS == refreshType) {
                content = "LBS report result :";
            }
            if (TYPE_TAG == refreshType) {
                content = "TAG report result :";
            }
            Log.e(TAG, content + isSuccess);
        }
        // The superclass handler runs after this handling, for every event type.
        super.onEvent(context, event, extras);
    }
}
