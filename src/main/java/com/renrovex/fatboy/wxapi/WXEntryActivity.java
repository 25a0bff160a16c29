package com.renrovex.fatboy.wxapi;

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

/**
 * 微信客户端回调activity
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    public static final String TAG = LogUtil.makeLogTag(WXEntryActivity.class);

    public static HashMap<String, String> weixinMap = new HashMap<String, String>();
    private ByteArrayOutputStream byteArrayOutputStream = null;
    /**
     * Passes the launch intent to TTWeChat.api. When api is null or the intent is not one from
     * WeChat, no callback runs and this activity finishes at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //取得微信回调的意图信息
        if (TTWeChat.api == null || !TTWeChat.api.handleIntent(getIntent(), this)) finish();
    }

    @Override
    public void onReq(BaseReq req) {
        Log.e(TAG,"onReq");
    }

    /**
     * Forwards the response type, error code and message, then finishes so this callback screen
     * does not stay on top.
     */
    @Override
    public void onResp(BaseResp resp) {
        TTWeChat.weiXin_ShareResult(resp.getType(), resp.errCode, resp.errStr);
        finish();
    }

}
