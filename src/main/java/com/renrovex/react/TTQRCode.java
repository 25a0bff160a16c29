/*
 * Exposes a React Native module that decodes QR codes from image files and encodes text into QR
 * images, reporting to JavaScript with maps holding errCode, errMsg and either content or path.
 * Both calls go through one Quickplug helper built on the UI thread against the activity's content
 * FrameLayout, so it may not exist yet when the first call arrives. Error codes are -1 for missing
 * arguments, -5 when the helper throws or is not ready, and -6 for an image without readable text.
 * Encoding reports whatever code the helper returns, with 0 meaning success.
 */
package com.renrovex.react;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.google.zxing.Result;
import com.google.zxing.client.android.Quickplug;
import com.renrovex.util.LogUtil;

public class TTQRCode extends ReactContextBaseJavaModule {
    private static final String LOGTAG = LogUtil.makeLogTag(TTQRCode.class);
    private ReactApplicationContext mReactContext;


    private Quickplug mQR;
    private Activity mActivity = null;
    @Override
    public String getName() {
        return "TTQRCode";
    }

    /**
     * The helper is created asynchronously through runOnUiThread, so mQR stays null until that
     * runnable runs; activity must be non-null.
     */
    public TTQRCode(ReactApplicationContext reactContext, Activity activity) {
        super(reactContext);
        mReactContext = reactContext;
        mActivity = activity;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mQR = new Quickplug(mActivity, (FrameLayout)
                        mActivity.findViewById(android.R.id.content));
            }
        });
    }

    /**
     * Parses the image at imagePath with the helper; a null callback still runs the parse but
     * reports nothing.
     */
    @ReactMethod
    public void QRCodeFromImageFile(String imagePath, ReadableMap options, final Callback callback){
        if(imagePath == null){
            Log.i(LOGTAG,"TTQRCodeFromImageFile imagePath==null");
            // Failure paths answer through the callback when one is given and then return before
            // touching the helper.
            if (callback != null){
                WritableMap map = Arguments.createMap();
                map.putInt("errCode",-1);
                map.putString("errMsg", "参数异常");
                map.putString("content", "");
                callback.invoke(map);
            }
            return;
        }

        Result result=null;
        try{
            // If mQR has not been built yet, this call throws a NullPointerException, which ends
            // in the -5 branch below.
            result = mQR.parseQRcodeBitmap(imagePath);
        }catch (Exception e){
            Log.e(LOGTAG, e.toString());
            if (callback != null){
                WritableMap map = Arguments.createMap();
                map.putInt("errCode",-5);
                map.putString("errMsg", "解析发生异常");
                map.putString("content", "");
                callback.invoke(map);
            }
            return;
        }

        if (callback != null){
            WritableMap map = Arguments.createMap();
            // A result whose text is null counts as a failure, the same as no result.
            if (result != null && result.getText() != null){
                map.putInt("errCode",0);
                map.putString("errMsg", "");
                map.putString("content", result.getText());
                callback.invoke(map);
            } else {
                map.putInt("errCode",-6);
                map.putString("errMsg", "解析失败");
                map.putString("content", "");
                callback.invoke(map);
            }
        }
    }

    /**
     * Encodes content into an image at savePath; the callback reports savePath rather than the src
     * value the helper passes back.
     */
    @ReactMethod
    public void QRCodeCreateImage(String content, final String savePath, ReadableMap options, final Callback callback){
        if(content == null || savePath == null){
            Log.i(LOGTAG,"TTQRCodeCreateImage content==null or savePath==null");
            if (callback != null) {
                WritableMap map = Arguments.createMap();
                map.putInt("errCode", -1);
                map.putString("errMsg", "参数异常");
                map.putString("path", "");
                callback.invoke(map);
            }
            return;
        }
        // mQR is built on the UI thread after the constructor; until then there is nothing to encode with.
        if (mQR == null) {
            if (callback != null) {
                WritableMap map = Arguments.createMap();
                map.putInt("errCode", -5);
                map.putString("errMsg", "未知错误");
                map.putString("path", "");
                callback.invoke(map);
            }
            return;
        }

        if (options == null) {
            // Without options, the shorter overload is used with the same trailing 0 that the
            // options call passes.
            mQR.encodeQuickMark(content, savePath, new Quickplug.QRCallbackListener() {
                @Override
                public void onResult(int errCode, String src) {
                    if (callback != null) {
                        WritableMap map = Arguments.createMap();
                        map.putInt("errCode", errCode);
                        if (errCode == 0) {
                            map.putString("errMsg", "");
                        } else {
                            map.putString("errMsg", "未知错误");
                        }
                        map.putString("path", savePath);
                        callback.invoke(map);
                    }
                }
            }, 0);
        } else {
            // JavaScript numbers arrive as doubles and are truncated, so a margin of 2.9 becomes
            // 2; absent keys keep these defaults.
            int margin=-1;
            int size=0;
            boolean isCaseSensitive = true;
            if (options.hasKey("margin")){
                margin = (int)options.getDouble("margin");
            }
            if (options.hasKey("size")){
                size = (int)options.getDouble("size");
            }
            if (options.hasKey("isCaseSensitive")){
                isCaseSensitive = options.getBoolean("isCaseSensitive");
            }
            mQR.encodeQuickMark(content, savePath, new Quickplug.QRCallbackListener() {
                @Override
                public void onResult(int errCode, String src) {
                    if (callback != null) {
                        WritableMap map = Arguments.createMap();
                        map.putInt("errCode", errCode);
                        // errMsg is empty only for code 0; any other code is passed through
                        // unchanged with a generic message.
                        if (errCode == 0) {
                            map.putString("errMsg", "");
                        } else {
                            map.putString("errMsg", "未知错误");
                        }
                        map.putString("path", savePath);
                        callback.invoke(map);
                    }
                }
            }, 0, margin, size, isCaseSensitive);
        }
    }
}
