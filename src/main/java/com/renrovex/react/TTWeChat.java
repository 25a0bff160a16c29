/*
 * Exposes WeChat sharing, mini-program launching and in-app web pages to JavaScript as a React
 * Native module named "TTWeChat". Each @ReactMethod stores its JS callback in the static
 * mWXcallback slot, checks that the WeChat app is installed, builds an SDK request and hands it to
 * the static api. Most methods answer only through weiXin_ShareResult, which is public and static
 * so code outside this module can deliver a later result; it invokes and clears the slot. Because
 * there is a single static slot, a newer call replaces an older pending callback, and only the
 * latest request can get a result. Shares that carry a picture turn files into small PNG
 * thumbnails through getPicByte, or fall back to a scaled launcher icon.
 */
package com.renrovex.react;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.tencent.mm.opensdk.modelbiz.OpenWebview;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.renrovex.fatboy.R;
import com.renrovex.util.AppDataUtils;
import com.renrovex.util.FileUtils;
import com.renrovex.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class TTWeChat extends ReactContextBaseJavaModule {
    private String TAG = LogUtil.makeLogTag(TTWeChat.class);
    private ReactApplicationContext mReactContext;
    private Activity mActivity;
    /**
     * Shared by every instance and static caller; each construction of this module creates and
     * registers a new one, replacing the previous.
     */
    public static IWXAPI api;
    /**
     * Holds at most one pending JS callback; null means no request is waiting for a result.
     */
    private static Callback mWXcallback;
    /**
     * Edge length in pixels of the square thumbnails built for shares.
     */
    private static final int THUMB_SIZE = 150;

    /**
     * Reads the app ID from AppDataUtils, then creates and registers the SDK handle. Registration
     * happens here, so no request can be sent before a module instance exists.
     */
    public TTWeChat(ReactApplicationContext reactContext, Activity activity) {
        super(reactContext);
        mActivity = activity;
        mReactContext = reactContext;
        String APP_ID = AppDataUtils.getInstance().getWeiXinAppID();
        api = WXAPIFactory.createWXAPI(mReactContext, APP_ID, false);
        api.registerApp(APP_ID);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name.
        return "TTWeChat";
    }

    @ReactMethod
    public void shareText(String text, int shareType
            , ReadableMap params, Callback callback) {
        // Cached before the install check, so the -99 failure below is delivered to this same
        // callback through weiXin_ShareResult.
        TTWeChat.mWXcallback = callback;//缓存最新回调
        if (!api.isWXAppInstalled()) {
            TTWeChat.weiXin_ShareResult(-1, -99, "未安装微信！");
            return;
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        WXTextObject textObj = new WXTextObject();
        textObj.text = text;

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        // The text doubles as the message description.
        msg.description = text;
        req.transaction = buildTransaction("text");
        req.message = msg;
        // shareType 0, 1 or 2 picks session, timeline or favorites; see getWeiXinScene.
        req.scene = getWeiXinScene(shareType);
        boolean result = api.sendReq(req);
        // When sendReq returns false the slot is cleared and the callback answered directly with
        // errCode -2 and no "type" key. When it returns true the callback stays cached for a later
        // weiXin_ShareResult.
        if (!result) {
            TTWeChat.mWXcallback = null;
            WritableMap output = Arguments.createMap();
            output.putInt("errCode", -2);
            output.putString("errMsg", "分享失败");
            callback.invoke(output);
        }
    }

    /**
     * 打开小程序
     *
     * @param userName
     * @param path
     * @param miniprogramType
     * @param callback
     */
    @ReactMethod
    public void launchMiniProgram(String userName, String path, int miniprogramType
            , ReadableMap params, Callback callback) {
        // A null callback is only logged; execution continues.
        if (callback == null) {
            Log.e(TAG, "launchMiniProgram:   callback is null.");
        }
        // An empty or null userName is answered with errCode -1 before the slot is touched, so an
        // earlier pending callback stays cached.
        if (userName == null || userName.length() == 0) {
            WritableMap output = Arguments.createMap();
            output.putInt("errCode", -1);
            output.putString("errMsg", "params error. user Name is null or length is 0.");
            callback.invoke(output);
        } else {
            // A missing "gh_" prefix only produces a warning; the request still goes out.
            if (!userName.startsWith("gh_")) {
                Log.w(TAG, "userName:" + userName + " is not start with gh_");
            }
            // Types 0, 1 and 2 pass, with 1 and 2 logged; any other value, such as 3, is answered
            // with errCode -1 and returns before caching.
            switch (miniprogramType) {
                case 0:
                    break;
                case 1:
                    Log.e(TAG, "param miniProgramType == MINIPROGRAM_TYPE_TEST");
                    break;
                case 2:
                    Log.e(TAG, "param miniProgramType == MINIPROGRAM_TYPE_PREVIEW");
                    break;
                default:
                    WritableMap output = Arguments.createMap();
                    output.putInt("errCode", -1);
                    output.putString("errMsg", "miniProgramType:" + miniprogramType + " 参数错误，不支持的类型");
                    callback.invoke(output);
                    return;
            }
            // Caching only after validation keeps rejected calls from replacing a pending
            // callback.
            TTWeChat.mWXcallback = callback;//缓存最新回调
            if (!api.isWXAppInstalled()) {
                TTWeChat.weiXin_ShareResult(-1, -99, "未安装微信！");
                return;
            }
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = userName; // 填小程序原始id
            req.path = path;                  //拉起小程序页面的可带参路径
            req.miniprogramType = miniprogramType;
            boolean result = api.sendReq(req);
            // Both branches clear the slot and answer at once, errCode -2 when sendReq returns
            // false and 0 when it returns true. The launch outcome is therefore reported from
            // sendReq's return value alone, without waiting for weiXin_ShareResult.
            if (!result) {
                TTWeChat.mWXcallback = null;
                WritableMap output = Arguments.createMap();
                output.putInt("errCode", -2);
                output.putString("errMsg", "拉起小程序失败");
                callback.invoke(output);
            } else {
                TTWeChat.mWXcallback = null;
                WritableMap output = Arguments.createMap();
                output.putInt("errCode", 0);
                output.putString("errMsg", "拉起小程序成功");
                callback.invoke(output);
            }
        }
    }

    /**
     * Validates userName and miniprogramType the same way launchMiniProgram does, but sends a
     * share message instead of a launch request.
     */
    @ReactMethod
    public void shareMiniProgram(String webpageUrl, String userName, String path
            , String title, String desc, String imagePath, boolean withShareTicket,
                                 int miniprogramType, ReadableMap params, Callback callback) {
        Log.e(TAG, "shareMiniProgram");
        if (callback == null) {
            Log.e(TAG, "shareMiniProgram:   callback is null.");
        }
        if (userName == null || userName.length() == 0) {
            WritableMap output = Arguments.createMap();
            output.putInt("errCode", -1);
            output.putString("errMsg", "params error. user Name is null or length is 0.");
            callback.invoke(output);
        } else {
            if (!userName.startsWith("gh_")) {
                Log.w(TAG, "userName:" + userName + " is not start with gh_");
            }
            switch (miniprogramType) {
                case 0:
                    break;
                case 1:
                    Log.e(TAG, "param miniProgramType == MINIPROGRAM_TYPE_TEST");
                    break;
                case 2:
                    Log.e(TAG, "param miniProgramType == MINIPROGRAM_TYPE_PREVIEW");
                    break;
                default:
                    WritableMap output = Arguments.createMap();
                    output.putInt("errCode", -1);
                    output.putString("errMsg", "miniProgramType:" + miniprogramType + " 参数错误，不支持的类型");
                    callback.invoke(output);
                    return;
            }
            TTWeChat.mWXcallback = callback;//缓存最新回调
            if (!api.isWXAppInstalled()) {
                TTWeChat.weiXin_ShareResult(-1, -99, "未安装微信！");
                return;
            }

            WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
            miniProgramObj.webpageUrl = webpageUrl; // 网页链接
            miniProgramObj.userName = userName;    // 小程序原始id
            miniProgramObj.path = path;            //小程序页面路径
            miniProgramObj.miniprogramType = miniprogramType;// 正式版:0，测试版:1，体验版:2
            miniProgramObj.withShareTicket = withShareTicket;
            WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
            msg.title = title;                    // 小程序消息title
            msg.description = desc;               // 小程序消息desc
            // A thumbnail is tried from imagePath only when the file exists; getPicByte returns
            // null for an undecodable file, which the next check also catches.
            if (imagePath != null && new File(imagePath).exists()) {
                msg.thumbData = getPicByte(imagePath);
            }
            if (msg.thumbData == null) {
                // 小程序消息封面图片
                Bitmap bmp = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ic_launcher);
                Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
                bmp.recycle();
                msg.thumbData = FileUtils.bmpToByteArray(thumbBmp, true);

            }

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("ShareMiniProgram");
            req.message = msg;
            // Mini-program shares always go to a chat session; this method takes no shareType.
            req.scene = SendMessageToWX.Req.WXSceneSession; //会话
            // The return value is ignored, so the callback stays cached until weiXin_ShareResult
            // delivers a result.
            api.sendReq(req);
        }
    }


    /**
     * 分享图片
     *
     * @param imagePath
     * @param thumbPath
     * @param title
     * @param description
     * @param messageExt
     * @param shareType
     * @param callback
     */
    @ReactMethod
    public void shareImage(String imagePath, String thumbPath, String title,
                           String description, String messageExt, int shareType, ReadableMap params, Callback callback) {
        // Caching the callback first lets both the -99 install failure and the -98 missing-file
        // failure reach it.
        TTWeChat.mWXcallback = callback;//缓存最新回调
        if (!api.isWXAppInstalled()) {
            TTWeChat.weiXin_ShareResult(-1, -99, "未安装微信！");
            return;
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();

        if (new File(imagePath).exists()) {
            WXImageObject imgobj = new WXImageObject();
            // The full image is referenced by file path; only the thumbnail is passed as bytes.
            imgobj.setImagePath(imagePath);

            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgobj;
            msg.messageExt = messageExt;

            // Thumbnail source order: thumbPath if given and present, otherwise the image itself.
            // Unlike the other shares there is no icon fallback, so an undecodable file leaves
            // thumbData null.
            if (thumbPath != null) {
                if (new File(thumbPath).exists()) {
                    msg.thumbData = getPicByte(thumbPath);
                } else {
                    msg.thumbData = getPicByte(imagePath);
                }
            } else {
                msg.thumbData = getPicByte(imagePath);
            }

            req.transaction = buildTransaction("img");
            req.message = msg;
            req.scene = getWeiXinScene(shareType);
            // The sendReq result is not checked here; the callback waits in the slot.
            api.sendReq(req);
        } else {
            // A missing image clears the slot through weiXin_ShareResult with type -1 and errCode
            // -98.
            Log.e(TAG, "shareWeiXinAppContent content=" + imagePath + " file is not exists!");
            TTWeChat.weiXin_ShareResult(-1, -98, "图片文件不存在！");
        }
    }

    /**
     * 分享音乐
     *
     * @param musicUrl
     * @param musicDataUrl
     * @param thumbPath
     * @param title
     * @param description
     * @param messageExt
     * @param shareType
     * @param callback
     */
    @ReactMethod
    public void shareMusicUrl(String musicUrl, String musicDataUrl, String thumbPath, String title,
                              String description, String messageExt, int shareType, ReadableMap params, Callback callback) {
        // Callback handling and the install check follow the same order as the other share
        // methods.
        TTWeChat.mWXcallback = callback;//缓存最新回调
        if (!api.isWXAppInstalled()) {
            TTWeChat.weiXin_ShareResult(-1, -99, "未安装微信！");
            return;
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        WXMusicObject music = new WXMusicObject();
        music.musicUrl = musicUrl;
        music.musicDataUrl = musicDataUrl;

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = music;
        msg.title = title;
        msg.description = description;
        msg.messageExt = messageExt;

        // A thumbPath that is null or missing skips straight to the icon fallback below.
        if (thumbPath != null && new File(thumbPath).exists()) {
            msg.thumbData = getPicByte(thumbPath);
        }

        // Also reached when getPicByte could not decode an existing thumbPath.
        if (msg.thumbData == null) {
            Bitmap bmp = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ic_launcher);
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
            bmp.recycle();
            msg.thumbData = FileUtils.bmpToByteArray(thumbBmp, true);
        }

        req.transaction = buildTransaction("music");
        req.message = msg;
        req.scene = getWeiXinScene(shareType);
        // Result not checked; the cached callback waits for weiXin_ShareResult.
        api.sendReq(req);
    }

    @ReactMethod
    public void shareVideoUrl(String videoUrl, String thumbPath, String title, String description,
                              String messageExt, int shareType, ReadableMap params, Callback callback) {

        // Video shares send only a URL; thumbnail handling matches shareMusicUrl.
        TTWeChat.mWXcallback = callback;//缓存最新回调
        if (!api.isWXAppInstalled()) {
            TTWeChat.weiXin_ShareResult(-1, -99, "未安装微信！");
            return;
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        WXVideoObject video = new WXVideoObject();
        video.videoUrl = videoUrl;

        WXMediaMessage msg = new WXMediaMessage(video);
        msg.title = title;
        msg.description = description;
        msg.messageExt = messageExt;

        if (thumbPath != null && new File(thumbPath).exists()) {
            msg.thumbData = getPicByte(thumbPath);
        }

        // Icon fallback when no usable thumbnail was read from thumbPath.
        if (msg.thumbData == null) {
            Bitmap bmp = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ic_launcher);
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
            bmp.recycle();
            msg.thumbData = FileUtils.bmpToByteArray(thumbBmp, true);
        }

        req.transaction = buildTransaction("video");
        req.message = msg;
        req.scene = getWeiXinScene(shareType);
        api.sendReq(req);
    }

    /**
     * Web page shares follow the same thumbnail and scene rules as video and music.
     */
    @ReactMethod
    public void shareWebUrl(String url, String thumbPath, String title, String description,
                            String messageExt, int shareType, ReadableMap params, Callback callback) {

        TTWeChat.mWXcallback = callback;//缓存最新回调
        if (!api.isWXAppInstalled()) {
            TTWeChat.weiXin_ShareResult(-1, -99, "未安装微信！");
            return;
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;

        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;
        msg.messageExt = messageExt;

        if (thumbPath != null && new File(thumbPath).exists()) {
            msg.thumbData = getPicByte(thumbPath);
        }

        if (msg.thumbData == null) {
            Bitmap bmp = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ic_launcher);
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
            bmp.recycle();
            msg.thumbData = FileUtils.bmpToByteArray(thumbBmp, true);
        }
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = getWeiXinScene(shareType);

        // No return check; the result arrives, if at all, through weiXin_ShareResult.
        api.sendReq(req);
    }

    /**
     * Asks WeChat to open url in its own web view. Only a missing app is reported here; any other
     * answer goes through weiXin_ShareResult.
     */
    @ReactMethod
    public void openUrl(String url, ReadableMap params, Callback callback) {
        TTWeChat.mWXcallback = callback;//缓存最新回调
        if (!api.isWXAppInstalled()) {
            TTWeChat.weiXin_ShareResult(-1, -99, "未安装微信！");
            return;
        }
        OpenWebview.Req req = new OpenWebview.Req();
        req.url = url;
        api.sendReq(req);
    }

    /**
     * Delivers a result to the cached callback once and clears the cache; a null cache makes this a
     * no-op.
     */
    public static void weiXin_ShareResult(int code, int error_code, String error_str) {
        // The slot is read into a local and cleared before invoking, so a later call, even with
        // the same arguments, never reaches a callback that was already used. React Native
        // callbacks may be invoked only once.
        Callback callback = mWXcallback;
        if (callback != null) {
            mWXcallback = null;
            WritableMap output = Arguments.createMap();
            // Failures raised inside this module pass -1 as type; errCode carries -99 (app
            // missing) or -98 (image missing).
            output.putInt("type", code);
            output.putInt("errCode", error_code);
            output.putString("errMsg", error_str);
            callback.invoke(output);
        }
    }

    private String buildTransaction(String type) {
        // Appends the current time in milliseconds to the tag, e.g. "img" with 12345 gives
        // "img12345"; a null tag yields the digits alone.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Maps the JS share type to an SDK scene. An unknown value, e.g. 5, is logged and treated as
     * timeline rather than rejected.
     */
    private int getWeiXinScene(int shareType) {
        switch (shareType) {
            case 0:
                return SendMessageToWX.Req.WXSceneSession;
            case 1:
                return SendMessageToWX.Req.WXSceneTimeline;
            case 2:
                return SendMessageToWX.Req.WXSceneFavorite;
            default:
                Log.e(TAG, "getWeiXinScene shareType=" + shareType + " is error!");
                return SendMessageToWX.Req.WXSceneTimeline;
        }
    }

    /**
     * Encodes as PNG, which is lossless, so the quality of 100 has no effect on size. The bytes
     * are copied out before the stream is closed. A close failure is only printed, and the bytes
     * are still returned.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        // The bitmap is recycled only on request, so callers that still need it pass false.
        if (needRecycle) {
            bmp.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // 压缩图片
    private byte[] getPicByte(String imagePath) {
        Bitmap thumBmp = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap tmpBitmap = BitmapFactory.decodeFile(imagePath, options);
        // An unreadable or non-image file yields null; most callers then use the launcher icon.
        if (tmpBitmap == null) {
            return null;
        }
        int outHeight = options.outHeight;
        byte[] bitmapByte = null;
        // Taller than 300 pixels: scale to 300 by 300, then to 150 by 150. For example a
        // 1200-pixel-tall photo becomes 150 by 150.
        if (outHeight > 300) {
            Bitmap scaledBmp = Bitmap.createScaledBitmap(tmpBitmap, 300, 300, true);
            thumBmp = Bitmap.createScaledBitmap(scaledBmp, THUMB_SIZE, THUMB_SIZE, true);
            bitmapByte = bmpToByteArray(thumBmp, false);
            // Integer division: a 31000-byte PNG gives 31000/1024 = 30, so it is redone at 100 by
            // 100. 30000 bytes gives 29 and keeps 150 by 150.
            if (bitmapByte.length / 1024 >= 30) {
                // The 100 by 100 copy is recycled inside bmpToByteArray; thumBmp, still needed
                // here, is recycled below.
                bitmapByte = bmpToByteArray(Bitmap.createScaledBitmap(thumBmp, 100, 100, true), true);
            }
            scaledBmp.recycle();
            thumBmp.recycle();
        } else if (outHeight > 100) {
            thumBmp = Bitmap.createScaledBitmap(tmpBitmap, 100, 100, true);
            bitmapByte = bmpToByteArray(thumBmp, true);
        } else {
            // Passes false because tmpBitmap is recycled after the branches on every path.
            bitmapByte = bmpToByteArray(tmpBitmap, false);
        }
        tmpBitmap.recycle();
        Log.e("getPicByte", "length=" + bitmapByte.length + ",outHeight=" + outHeight + ",imagePath=" + imagePath);
        return bitmapByte;
    }

}
