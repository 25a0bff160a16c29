/*
 * Receives callbacks from the WeChat Open SDK. When created, it hands its launching intent to the
 * API object held in TTWeChat, which calls back onReq or onResp on this activity. A response's
 * type, error code and error text are passed to TTWeChat.weiXin_ShareResult, and each callback
 * then finishes the activity.
 */
package com.renrovex.fatboy.share;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.renrovex.react.TTWeChat;
import com.renrovex.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
    public static final String TAG = LogUtil.makeLogTag(WXEntryActivity.class);
    public static HashMap<String,String> weixinMap = new HashMap<String, String>();
    private ByteArrayOutputStream byteArrayOutputStream = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no registered API object the intent is not handled, so the activity finishes here.
        if (TTWeChat.api != null) {
            TTWeChat.api.handleIntent(getIntent(), this);
        } else {
            finish();
        }
    }
    @Override
    public void onReq(BaseReq baseReq) {
        // Incoming requests are only logged and are not processed.
        Log.e(TAG, "onReq");
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        TTWeChat.weiXin_ShareResult(baseResp.getType(), baseResp.errCode, baseResp.errStr);
        finish();
    }


}
