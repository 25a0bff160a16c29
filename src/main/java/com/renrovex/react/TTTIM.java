/*
 * Bridges an instant-messaging SDK to React Native JavaScript. Each @ReactMethod answers a
 * JavaScript call through one Callback, and the SDK listeners push events back through the device
 * event emitter. One process-wide instance, built by getInstance, installs the message, connection
 * and user-status listeners, while the static intiTIM deletes local message-store files and
 * initialises the SDK once. Conversations fetched with getConversation are kept in an in-memory
 * list and handed to JavaScript as integer handles, which getUnReadMessageNum and
 * getLastUnReadMessages turn back into conversations. Pushed and fetched messages both pass
 * through parseNewMessages, which converts them to maps and starts downloads of their images.
 */
package com.renrovex.react;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConnListener;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMImage;
import com.tencent.imsdk.TIMImageElem;
import com.tencent.imsdk.TIMImageType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageListener;
import com.tencent.imsdk.TIMMessageOfflinePushSettings;
import com.tencent.imsdk.TIMOfflinePushSettings;
import com.tencent.imsdk.TIMOfflinePushToken;
import com.tencent.imsdk.TIMSdkConfig;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMUserConfig;
import com.tencent.imsdk.TIMUserStatusListener;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.conversation.ProgressInfo;
import com.tencent.imsdk.ext.message.TIMConversationExt;
import com.renrovex.fatboy.R;
import com.renrovex.tools.InnerTools;
import com.renrovex.util.AppDataUtils;
import com.renrovex.util.FileUtils;
import com.renrovex.util.LogUtil;
import com.renrovex.util.NotificationsUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every result map passed to a Callback carries errCode and errMsg, and errCode 0 means success in
 * every method here. A non-zero code is either a fixed value chosen by the method or the code
 * handed through from an SDK onError.
 */
public class TTTIM extends ReactContextBaseJavaModule {

    private static final String LOGTAG = LogUtil.makeLogTag(TTTIM.class);

    /**
     * Shared module object; getInstance creates it on first use, and later calls only replace its
     * context and activity.
     */
    private static TTTIM instance = null;

    /**
     * Written under the msgType key of the JSON body that sendTextMsg builds around outgoing text.
     */
    private static final String TTTIMMsgTypeOfIMText = "IM_Msg_Type_Text";


    /**
     * Of these element codes, parseNewMessages produces only TTTIMMsgTypeText, TTTIMMsgTypeImage
     * and TTTIMMsgTypeupSupport as an element's msgType.
     */
    public static final int TTTIMMsgTypeInvalid = 0;    //无效类型
    public static final int TTTIMMsgTypeText = 1;       //文字
    public static final int TTTIMMsgTypeImage = 2;      //图片
    public static final int TTTIMMsgTypeSound = 3;      //语音
    public static final int TTTIMMsgTypeLocation = 4;   //位置坐标
    public static final int TTTIMMsgTypeFile = 5;       //文件
    public static final int TTTIMMsgTypeCustom = 6;     //自定义
    public static final int TTTIMMsgTypeFace = 7;       //贴图
    public static final int TTTIMMsgTypeGroupTips = 8;  //群Tips
    public static final int TTTIMMsgTypeGroupSystem = 9;//群系统消息
    public static final int TTTIMMsgTypeSNSTips = 10;   //好友关系链变更，增删改
    public static final int TTTIMMsgTypeProfileTips = 11;//用户资料变更
    public static final int TTTIMMsgTypeVideo = 12;     //视频

    /**
     * Given to any element whose SDK type is neither text nor image; such an element map carries
     * no other fields.
     */
    public static final int TTTIMMsgTypeupSupport = 9999;   //不支持的消息类型

    public static final String TTTIMMsgType = "IM_Msg_Type";//消息类型

    /**
     * getInstance replaces this on every call, and the listener callbacks read it when an event
     * fires, so events go to the most recently supplied context.
     */
    private ReactApplicationContext mReactContext;
    /**
     * Supplies the package name for the push sound URI in setOfflinePushCfg and the context for
     * the notification check in getOfflinePushCfg, so both need a non-null activity from
     * getInstance.
     */
    private Activity mActivity;
    private TIMManager timManager;

    /**
     * Registry behind conversation handles, where a handle is a list index plus HANDLE_STEP.
     * Entries are only appended and never removed, so a handle stays valid for the life of this
     * instance, logout included.
     */
    private List<TIMConversation> timConversationList = new ArrayList<>();

    private Boolean isInit = false;
    /**
     * Static, so the SDK init call in intiTIM runs at most once per process even though intiTIM
     * itself may be called many times.
     */
    private static TIMSdkConfig mTIMSDKConfig;
    /**
     * Static user config shared by every construction; the constructor attaches its listeners to
     * it and then passes it to the SDK with setUserConfig.
     */
    private static TIMUserConfig mTIMUserConfig;


    /**
     * Reached through getInstance. Each construction registers one more message listener with the
     * SDK and resets the listeners on the shared user config.
     */
    public TTTIM(ReactApplicationContext reactContext, Activity act) {
        super(reactContext);
        this.mReactContext = reactContext;
        this.mActivity = act;

        timManager = TIMManager.getInstance();

        //设置新消息监听器
        TIMManager.getInstance().addMessageListener(new TIMMessageListener() {
            @Override
            public boolean onNewMessages(List<TIMMessage> timMessages) {
                WritableMap eventMap = Arguments.createMap();
                WritableArray messageList = parseNewMessages(timMessages);
                // A batch in which no message has a usable element converts to an empty array, and
                // then no event is emitted at all; JavaScript sees msgList only when at least one
                // message converted.
                if (messageList.size() > 0) {
                    eventMap.putArray("msgList", messageList);
                    Log.d(LOGTAG, "sendEvent TTTIMNewMessageEvent:" + eventMap.toString());
                    sendEvent(mReactContext, "TTTIMNewMessageEvent", eventMap);
                }
                return true;
            }
        });


        // Reuses the static config when one exists, so the listeners below are set on that same
        // object.
        if (null == mTIMUserConfig) {
            mTIMUserConfig = new TIMUserConfig();
        }

        // Each connection callback emits TTTIMConnectStatusEvent with a status taken from the
        // TTTIMConnectStatus constants: 0 on connect, 2 on disconnect with the SDK code as
        // errCode, and 4 when the Wi-Fi network needs authentication.
        mTIMUserConfig.setConnectionListener(new TIMConnListener() {
            @Override
            public void onConnected() {
                Log.d(LOGTAG, "IM onConnected");

                WritableMap eventMap = Arguments.createMap();
                eventMap.putInt("status", TTTIMConnectStatusSuccess);
                eventMap.putString("errMsg", "连接成功");
                eventMap.putInt("errCode", 0);
                sendEvent(mReactContext, "TTTIMConnectStatusEvent", eventMap);
            }

            @Override
            public void onDisconnected(int i, String s) {

                Log.w(LOGTAG, "IM onDisconnected i=" + i + ",s=" + s);

                WritableMap eventMap = Arguments.createMap();
                eventMap.putInt("status", TTTIMConnectStatusDisconnect);
                eventMap.putString("errMsg", "连接断开." + s);
                eventMap.putInt("errCode", i);
                sendEvent(mReactContext, "TTTIMConnectStatusEvent", eventMap);
            }

            @Override
            public void onWifiNeedAuth(String errMsg) {
                // 当前网络为 wifi 且需要认证时回调
                Log.w(LOGTAG, "IM onWifiNeedAuth s=" + errMsg);
                WritableMap eventMap = Arguments.createMap();
                eventMap.putInt("status", TTTIMConnectStatusWifiNeedAuth);
                eventMap.putString("errMsg", "WIFI需要认证." + errMsg);
                eventMap.putInt("errCode", 0);
                sendEvent(mReactContext, "TTTIMConnectStatusEvent", eventMap);
            }
        });


        // User status events use 0 for both status and errCode on a forced logout, and 1 for both
        // on an expired userSig, so JavaScript can branch on either field.
        mTIMUserConfig.setUserStatusListener(new TIMUserStatusListener() {
            @Override
            public void onForceOffline() {

                Log.e(LOGTAG, "IM onForceOffline");
                WritableMap eventMap = Arguments.createMap();
                eventMap.putInt("errCode", 0);
                eventMap.putString("errMsg", "用户被踢下线");
                eventMap.putInt("status", 0);
                sendEvent(mReactContext, "TTTIMUserStatusEvent", eventMap);
            }

            @Override
            public void onUserSigExpired() {
                Log.e(LOGTAG, "IM onUserSigExpired");
                WritableMap eventMap = Arguments.createMap();
                eventMap.putInt("errCode", 1);
                eventMap.putString("errMsg", "用户登录的userSig过期，需要重新登录");
                eventMap.putInt("status", 1);
                sendEvent(mReactContext, "TTTIMUserStatusEvent", eventMap);
            }
        });
        // Applied only after both listeners are attached, so the config the SDK receives already
        // carries them.
        timManager.setUserConfig(mTIMUserConfig);

        String version = timManager.getVersion();
        Log.d(LOGTAG, "IM versoin:" + version);
    }

    /**
     * Static so it can run before any module instance exists. It first deletes cached
     * message-store files from the app's files directory, then builds the SDK config from
     * AppDataUtils values (app id, third-party app id and account type) and initialises the SDK,
     * but only if no config has been built yet.
     */
    public static void intiTIM(Context cont) {
        // listFiles returns null when the directory cannot be listed, hence the check. Only
        // top-level entries are examined, and a file is deleted when the extension reported by
        // FileUtils contains msgstore. This deletion runs on every call, even after the SDK is
        // initialised.
        File files[] = cont.getFilesDir().listFiles();
        if (files != null) {
            for (File f : files) {
                String fileType = FileUtils.getFileExtension(f.getAbsolutePath());

                if (fileType.indexOf("msgstore") != -1) {
                    Log.e(LOGTAG, "删除IM本地缓存信息：" + f.getAbsolutePath());
                    f.delete();
                }
            }
        }

        String accountType = AppDataUtils.getInstance().getTIMAccountType();
        int sdkAppid = (int) AppDataUtils.getInstance().getTIMSdkAppId();
        String appidAt3rd = AppDataUtils.getInstance().getTIMAppIdAt3rd();
        // The null check makes setup one-time: later calls skip it, so AppDataUtils values changed
        // afterwards do not reach the SDK while this process lives.
        if (mTIMSDKConfig == null) {
            mTIMSDKConfig = new TIMSdkConfig(sdkAppid);
            mTIMSDKConfig.setLogLevel(0);
            mTIMSDKConfig.enableCrashReport(false);    //关闭crash上报
            mTIMSDKConfig.setAppidAt3rd(appidAt3rd);   //单独设置第三方ID
            mTIMSDKConfig.setAccoutType(accountType);  //设置托管帐号
            TIMManager.getInstance().init(cont, mTIMSDKConfig);
        }
    }

    /**
     * Creates the module only on the first call. Every call then swaps in the given context and
     * activity, so events and resource lookups follow the latest React context.
     */
    public static TTTIM getInstance(ReactApplicationContext reactContext, Activity act) {
        if (instance == null) {
            instance = new TTTIM(reactContext, act);
        }
        instance.mReactContext = reactContext;
        instance.mActivity = act;
        return instance;
    }

    /**
     * 设置 会话的句柄
     *
     * @param conversation
     * @return
     */
    private int setTIMConversationHandle(TIMConversation conversation) {
        // Searches by reference identity; a conversation already at index 2 returns 2 + 65535 =
        // 65537. An instance not yet in the list is appended and gets the next handle, even when
        // it is for the same peer as an existing entry.
        int pos = timConversationList.size();
        for (int i = 0; i < pos; i++) {
            if (conversation == timConversationList.get(i)) {
                return i + HANDLE_STEP;
            }
        }
        timConversationList.add(conversation);
        // pos is the size before the append, so it equals the new entry's index; on an empty list
        // the first handle is 65535.
        return pos + HANDLE_STEP;
    }

    /**
     * 获取 会话的引用句柄
     *
     * @param handle
     * @return
     */
    private TIMConversation getTIMConversationHandle(int handle) {
        int size = timConversationList.size();
        // Reverses the offset. Any handle below 65535 or past the last entry yields null (0, for
        // example, gives index -65535), and callers report that as an error.
        int index = handle - HANDLE_STEP;
        if (index >= 0 && index < size) {
            return timConversationList.get(index);
        }
        Log.e(LOGTAG, "getTIMConversationHandle index=" + index + ",but size=" + size);
        return null;
    }

    /**
     * Uses the same type mapping as the getConversation bridge method (1 C2C, 2 group, 3 system).
     * It returns null on any failure instead of building an error map, and it registers no handle;
     * the send methods use it with a raw type and receiver.
     */
    private TIMConversation getTIMConversation(int convType, String receiver) {
        TIMConversationType convsationTIMType = TIMConversationType.Invalid;
        if (convType == 1) {
            convsationTIMType = TIMConversationType.C2C;
        } else if (convType == 2) {
            convsationTIMType = TIMConversationType.Group;
        } else if (convType == 3) {
            convsationTIMType = TIMConversationType.System;
        } else {
            Log.e(LOGTAG, "conversationType参数错误");
            return null;
        }

        if (receiver == null) {
            Log.e(LOGTAG, "receiver不能为空");
            return null;
        }

        TIMConversation conversation = timManager.getConversation(convsationTIMType, receiver);
        // A conversation whose type is Invalid is treated the same as none at all.
        if (conversation != null && conversation.getType() != TIMConversationType.Invalid) {
            return conversation;
        }
        Log.d(LOGTAG, "getConversation fail,handle=" + conversation);
        return null;
    }


    /**
     * Offset added to list indexes to form handles, so handles start at 65535 and small integers
     * such as 0 never resolve to a conversation.
     */
    private static final int HANDLE_STEP = 0xFFFF;

    /**
     * Status values for TTTIMConnectStatusEvent; the constructor's connection listener sends
     * Success, Disconnect and WifiNeedAuth.
     */
    public static final int TTTIMConnectStatusSuccess = 0;
    public static final int TTTIMConnectStatusFailed = 1;
    public static final int TTTIMConnectStatusDisconnect = 2;
    public static final int TTTIMConnectStatusConnecting = 3;
    public static final int TTTIMConnectStatusWifiNeedAuth = 4;

    @Override
    public String getName() {
        return "TTTIM";
    }


    /**
     * Runs intiTIM first while isInit is false, then logs in with identifier and userSig. The SDK
     * settings come from AppDataUtils inside intiTIM, so accountType, sdkAppId and appidAt3rd
     * appear only in the addMsg text of the success result. The callback fires once, from either
     * the SDK's onError or its onSuccess.
     */
    @ReactMethod
    public void login(final String accountType, final String identifier, final String userSig,
                      final int sdkAppId, final String appidAt3rd, ReadableMap paramsMap,
                      final Callback completion) {
        if (!isInit) {
            intiTIM(mReactContext);
        }
        timManager.login(identifier, userSig, new TIMCallBack() {
            @Override
            public void onError(int i, String s) {
                Log.e(LOGTAG, "login account:" + identifier + " failed. code: " + i + " errmsg: " + s);
                WritableMap eventMap = Arguments.createMap();
                eventMap.putInt("errCode", i);
                eventMap.putString("errMsg", s);
                completion.invoke(eventMap);
            }

            @Override
            public void onSuccess() {
                Log.d(LOGTAG, "login succ:" + identifier);
                WritableMap eventMap = Arguments.createMap();
                eventMap.putInt("errCode", 0);
                eventMap.putString("errMsg", "登录成功");
                String errMsg = "设置的 accountType:" + accountType + " sdkAppId:" + sdkAppId + " appidAt3rd:" + appidAt3rd + "已忽略.使用:";

                eventMap.putString("addMsg", errMsg);
                completion.invoke(eventMap);
            }
        });
    }

    /**
     * Reports the SDK logout result once: errCode 0 on success, or the SDK code and message on
     * failure. Conversation handles issued earlier stay in the registry after logout.
     */
    @ReactMethod
    public void logOut(ReadableMap cfg, final Callback completion) {
        timManager.logout(new TIMCallBack() {
            @Override
            public void onError(int i, String s) {
                Log.d(LOGTAG, "logout failed. code: " + i + " errmsg: " + s);
                WritableMap eventMap = Arguments.createMap();
                eventMap.putInt("errCode", i);
                eventMap.putString("errMsg", s);
                completion.invoke(eventMap);
            }

            @Override
            public void onSuccess() {
                Log.d(LOGTAG, "logOut succ");
                WritableMap eventMap = Arguments.createMap();
                eventMap.putInt("errCode", 0);
                eventMap.putString("errMsg", "登出成功");
                completion.invoke(eventMap);
            }
        });
    }

    /**
     * Returns an integer handle rather than the conversation, since the result map can carry only
     * plain values. Error codes are 1 for a type outside 1 to 3, 3 for a null receiver, and 2 when
     * the SDK gives no usable conversation; on success convHandle holds the handle. Asking twice
     * for the same peer returns the same handle only if the SDK hands back the same object.
     */
    @ReactMethod
    public void getConversation(int conversationType, String receiver, ReadableMap cfg, final Callback callback) {
        TIMConversationType convsationTIMType = TIMConversationType.Invalid;
        if (conversationType == 1) {
            convsationTIMType = TIMConversationType.C2C;
        } else if (conversationType == 2) {
            convsationTIMType = TIMConversationType.Group;
        } else if (conversationType == 3) {
            convsationTIMType = TIMConversationType.System;
        } else {
            WritableMap writableMap = Arguments.createMap();
            writableMap.putInt("errCode", 1);
            writableMap.putString("errMsg", "conversationType参数错误");
            callback.invoke(writableMap);
            return;
        }

        if (receiver == null) {
            WritableMap writableMap = Arguments.createMap();
            writableMap.putInt("errCode", 3);
            writableMap.putString("errMsg", "receiver不能为空");
            callback.invoke(writableMap);
            return;
        }

        TIMConversation conversation = timManager.getConversation(convsationTIMType, receiver);

        WritableMap writableMap = Arguments.createMap();
        if (conversation != null && conversation.getType() != TIMConversationType.Invalid) {
            int handle = setTIMConversationHandle(conversation);
            writableMap.putInt("errCode", 0);
            writableMap.putString("errMsg", "成功");
            writableMap.putInt("convHandle", handle);
            callback.invoke(writableMap);
            return;
        }
        Log.d(LOGTAG, "getConversation fail,handle=" + conversation);
        writableMap.putInt("errCode", 2);
        writableMap.putString("errMsg", "失败");
        callback.invoke(writableMap);
    }

    @ReactMethod
    public void getUnReadMessageNum(int convHandle, String receiver, ReadableMap cfg, final Callback completion) {
        // The lookup uses the handle alone, which must come from getConversation; an unknown
        // handle gives errCode 1.
        TIMConversation timConversation = getTIMConversationHandle(convHandle);
        WritableMap eventMap = Arguments.createMap();
        if (null != timConversation) {
            TIMConversationExt convExt = new TIMConversationExt(timConversation);
            long count = convExt.getUnreadMessageNum();

            eventMap.putInt("errCode", 0);
            eventMap.putString("errMsg", "成功");
            // The long unread count goes through putInt because WritableMap offers only int and
            // double numeric setters.
            eventMap.putInt("count",(int)count);
        } else {
            eventMap.putInt("errCode", 1);
            eventMap.putString("errMsg", "失败,请检查句柄是否正确");
        }
        completion.invoke(eventMap);
    }

    /**
     * Sends one image element, built from imagePath and compressLevel, to the conversation
     * resolved from the type and receiver; no handle is involved. Errors are 1 when the
     * conversation cannot be resolved, 2 when the element is rejected, and otherwise the SDK's
     * send error. The success map holds only errCode and errMsg, not the sent message.
     */
    @ReactMethod
    public void sendImageMsg(int conversationType, String receiver, int originalWidth,
                             int imageFormat, String imagePath, int compressLevel,
                             int originalHeight, ReadableMap cfg, final Callback completion) {
        TIMConversation conversation = getTIMConversation(conversationType, receiver);
        if (conversation == null) {
            WritableMap messageMap = Arguments.createMap();
            messageMap.putInt("errCode", 1);
            messageMap.putString("errMsg", "失败,请检查参数是否正确");
            completion.invoke(messageMap);
            return;
        }

        TIMMessage msg = new TIMMessage();

        TIMImageElem elem = new TIMImageElem();
        elem.setLevel(compressLevel);
        elem.setPath(imagePath);


        // addElement reports failure through a non-zero return value rather than an exception, so
        // the value is checked before sending.
        if (msg.addElement(elem) != 0) {
            Log.d(LOGTAG, "addElement failed");
            WritableMap messageMap = Arguments.createMap();
            messageMap.putInt("errCode", 2);
            messageMap.putString("errMsg", "将elem添加到消息失败");
            completion.invoke(messageMap);
            return;
        }

        conversation.sendMessage(msg, new TIMValueCallBack<TIMMessage>() {
            @Override
            public void onError(int i, String s) {
                Log.d(LOGTAG, "send message failed. errCode: " + i + " errMsg: " + s);
                WritableMap messageMap = Arguments.createMap();
                messageMap.putInt("errCode", i);
                messageMap.putString("errMsg", s);
                completion.invoke(messageMap);
            }

            @Override
            public void onSuccess(TIMMessage timMessage) {
                WritableMap messageMap = Arguments.createMap();
                messageMap.putInt("errCode", 0);
                messageMap.putString("errMsg", "成功");
                completion.invoke(messageMap);
            }
        });
    }

    /**
     * Text goes out as a JSON body, not the raw string: content "hi" becomes the element text
     * {"msgType":"IM_Msg_Type_Text","msgText":"hi"}. parseNewMessages returns element text
     * unchanged, so receivers of these messages get that JSON string in msgText and have to unwrap
     * it. The raw content also becomes the offline push description.
     */
    @ReactMethod
    public void sendTextMsg(int conversationType, String receiver, String content, ReadableMap cfg, final Callback completion) {
        TIMConversation conversation = getTIMConversation(conversationType, receiver);
        if (conversation == null) {
            WritableMap messageMap = Arguments.createMap();
            messageMap.putInt("errCode", 1);
            messageMap.putString("errMsg", "失败,请检查参数是否正确");
            completion.invoke(messageMap);
            return;
        }

        String strCont = "";
        JSONObject jsonContent = new JSONObject();
        try {
            // When content is null, JSONObject.put removes the msgText key instead of storing
            // null, so the body then holds only msgType.
            jsonContent.put("msgType", TTTIM.TTTIMMsgTypeOfIMText);
            jsonContent.put("msgText", content);
            strCont = jsonContent.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            WritableMap messageMap = Arguments.createMap();
            messageMap.putInt("errCode", -2);
            messageMap.putString("errMsg", "拼装消息失败");
            completion.invoke(messageMap);
            return;
        }

        TIMMessage msg = new TIMMessage();

        // parseNewMessages reports a message's non-empty push description as innerOfflinePushText
        // and sets isInnerOfflinePush to true.
        TIMMessageOfflinePushSettings offlinePushSetting = new TIMMessageOfflinePushSettings();
        offlinePushSetting.setDescr(content);
        msg.setOfflinePushSettings(offlinePushSetting);

        TIMTextElem elem = new TIMTextElem();
        elem.setText(strCont);

        if (msg.addElement(elem) != 0) {
            Log.d(LOGTAG, "addElement failed");
            WritableMap messageMap = Arguments.createMap();
            messageMap.putInt("errCode", 2);
            messageMap.putString("errMsg", "将elem添加到消息失败");

            completion.invoke(messageMap);
            return;
        }

        conversation.sendMessage(msg, new TIMValueCallBack<TIMMessage>() {
            @Override
            public void onError(int i, String s) {
                Log.d(LOGTAG, "send message failed. errCode: " + i + " errMsg: " + s);
                WritableMap messageMap = Arguments.createMap();
                messageMap.putInt("errCode", i);
                messageMap.putString("errMsg", s);

                completion.invoke(messageMap);
            }

            @Override
            public void onSuccess(TIMMessage msg) {
                WritableMap messageMap = Arguments.createMap();
                messageMap.putInt("errCode", 0);
                messageMap.putString("errMsg", "成功");

                completion.invoke(messageMap);
            }
        });
    }

    /**
     * Fetches as many local messages as the conversation reports unread and returns them parsed
     * under msgList. count is the number of parsed messages, which can be lower than the unread
     * count because parseNewMessages drops messages with no usable element. Parsing also starts
     * image downloads, so TTTIMMsgImageDownloadEvent events may follow the callback.
     */
    @ReactMethod
    public void getLastUnReadMessages(int convHandle, String receiver, int count, ReadableMap cfg, final Callback completion) {
        TIMConversation conv = getTIMConversationHandle(convHandle);

        // Created before the branches and declared final so the asynchronous SDK callbacks can
        // fill and send the same map; only one path invokes completion.
        final WritableMap returnParams = Arguments.createMap();

        if (null == conv) {
            returnParams.putInt("errCode", -1);
            returnParams.putString("errMsg", "失败,请检查参数是否正确");

            completion.invoke(returnParams);
            return;
        }

        final TIMConversationExt convExt = new TIMConversationExt(conv);

        //获取未读消息数
        long unreadCount = convExt.getUnreadMessageNum();
        // A zero or negative unread count answers at once with count 0 and no msgList, without
        // asking the SDK for messages. Otherwise the count is narrowed to int for the fetch below.
        if (unreadCount <= 0) {
            returnParams.putInt("errCode", 0);
            returnParams.putString("errMsg", "没有未读消息");
            returnParams.putInt("count", 0);

            completion.invoke(returnParams);
            return;
        }

        //获取消息
        convExt.getLocalMessage((int) unreadCount, null, new TIMValueCallBack<List<TIMMessage>>() {
            @Override
            public void onError(int i, String s) {
                Log.d(LOGTAG, "get message failed. code: " + i + " errmsg: " + s);
                returnParams.putInt("errCode", i);
                returnParams.putString("errMsg", s);
                returnParams.putInt("count", 0);

                completion.invoke(returnParams);
            }

            @Override
            public void onSuccess(List<TIMMessage> timMessages) {
                WritableArray messageList = parseNewMessages(timMessages);
                // count is set before the branch so it appears in both the non-empty and the empty
                // result.
                returnParams.putInt("count", messageList.size());

                if (messageList.size() > 0) {
                    returnParams.putInt("errCode", 0);
                    returnParams.putString("errMsg", "成功");
                    returnParams.putArray("msgList", messageList);
                } else {
                    returnParams.putInt("errCode", 0);
                    returnParams.putString("errMsg", "没有任何消息");
                }

                completion.invoke(returnParams);
            }
        });
    }

    @ReactMethod
    public void setOfflinePushCfg(boolean isEnable, String c2cSound, String groupSound,
                                  String videoSound, String busiId, ReadableMap cfg, final Callback completion) {
        TIMOfflinePushSettings settings = new TIMOfflinePushSettings();
        settings.setEnabled(isEnable);

        Uri defaultSoundURI = Uri.parse("android.resource://" + mActivity.getPackageName() + "/" + R.raw.tang);

        settings.setC2cMsgRemindSound(defaultSoundURI); //设置 C2C 离线消息的提示声音
        settings.setGroupMsgRemindSound(defaultSoundURI); //设置群离线消息的提示声音
        settings.setVideoSound(defaultSoundURI); //设置音视频通话信令的提示声音

        TIMManager.getInstance().setOfflinePushSettings(settings);

        WritableMap resultParams = Arguments.createMap();
        resultParams.putInt("errCode", 0);
        resultParams.putString("errMsg", "成功");

        completion.invoke(resultParams);
    }

    /**
     * Reads the SDK's current push settings. isSystemEnablePush is the device's own notification
     * setting, checked by NotificationsUtils against mActivity, and is separate from the SDK flag
     * returned as isEnable. The sound URIs come back as strings and busiId is always null; any SDK
     * error becomes errCode -1 with a fixed message.
     */
    @ReactMethod
    public void getOfflinePushCfg(ReadableMap params, final Callback completion) {
        TIMManager timManager = TIMManager.getInstance();
        timManager.getOfflinePushSettings(new TIMValueCallBack<TIMOfflinePushSettings>() {

            @Override
            public void onError(int i, String s) {
                WritableMap resultParams = Arguments.createMap();
                resultParams.putInt("errCode", -1);
                resultParams.putString("errMsg", "获取失败");

                completion.invoke(resultParams);
            }

            @Override
            public void onSuccess(TIMOfflinePushSettings timOfflinePushSettings) {
                WritableMap resultParams = Arguments.createMap();
                resultParams.putInt("errCode", 0);
                resultParams.putString("errMsg", "成功");

                resultParams.putBoolean("isSystemEnablePush", NotificationsUtils.isNotificationEnabled(mActivity));//获取系统设置中是否开启推送
                resultParams.putBoolean("isEnable", timOfflinePushSettings.isEnabled());
                resultParams.putString("c2cSound", timOfflinePushSettings.getC2cMsgRemindSound().toString());
                resultParams.putString("groupSound", timOfflinePushSettings.getGroupMsgRemindSound().toString());
                resultParams.putString("videoSound", timOfflinePushSettings.getVideoSound().toString());
                resultParams.putString("busiId", null);

                completion.invoke(resultParams);
            }
        });
    }

    /**
     * Sets the SDK's offline push token from a registration id that a vendor push service stored
     * in AppDataUtils. thirdPartID selects the vendor (1 to 5, defined in the region below), and 0
     * asks for detection from the device maker. Each supported branch uses the bussId stored in
     * AppDataUtils; the bussID argument appears only in logs and addMsg. Codes are -1 when the
     * stored id is empty, -2 for an unsupported vendor, and otherwise the SDK's code.
     */
    @ReactMethod
    public void setOfflinePushBussId(int thirdPartID, int bussID, ReadableMap cfg, final Callback completion) {
        WritableMap resultParams = Arguments.createMap();

        // Detection example: with thirdPartID 0 on a device whose lowercased Build.MANUFACTURER
        // contains the second name checked, platformId becomes 2. The checks run in order and the
        // first substring match wins; a maker that matches none leaves 0, which falls to the
        // default branch and returns -2.
        int platformId = thirdPartID;
        if (platformId == thirdPartID_Unknown) {
            String manufacturer = Build.MANUFACTURER;
            if (null != manufacturer) {
                // Locale.ENGLISH keeps the lowercasing independent of the device language, since
                // some locales map letters differently.
                if (manufacturer.toLowerCase(Locale.ENGLISH).contains("xiaomi")) {
                    platformId = thirdPartID_XiaoMi;
                } else if (manufacturer.toLowerCase(Locale.ENGLISH).contains("huawei")) {
                    platformId = thirdPartID_HuaWei;
                } else if (manufacturer.toLowerCase(Locale.ENGLISH).contains("oppo")) {
                    platformId = thirdPartID_OPPO;
                } else if (manufacturer.toLowerCase(Locale.ENGLISH).contains("vivo")) {
                    platformId = thirdPartID_VIVO;
                } else if (manufacturer.toLowerCase(Locale.ENGLISH).contains("meizu")) {
                    platformId = thirdPartID_MeiZu;
                }
            }
        }

        // Filled by the chosen branch. Every branch that reaches the token call sets both values,
        // and all the others return early.
        long bussidPlatform = 0;
        String regId = "";
        switch (platformId) {
            case thirdPartID_XiaoMi:
                regId = AppDataUtils.getInstance().getXiaomiRegId();
                if (regId.equals("")) {
                    resultParams.putInt("errCode", -1);
                    resultParams.putString("errMsg", "小米regID尚未获取成功，请稍后再试");
                    completion.invoke(resultParams);
                    return;
                }

                bussidPlatform = AppDataUtils.getInstance().getXiaomiBussId();
                Log.e(LOGTAG, "xiaomiBussid:" + bussidPlatform + " js BussId:" + bussID);
                String strMessage = "设置的小米BussID:" + bussID + "已忽略.使用:" + bussidPlatform;
                resultParams.putString("addMsg", strMessage);
                break;

            case thirdPartID_HuaWei:
                regId = AppDataUtils.getInstance().getHuaweiToken();
                if (regId.equals("")) {
                    resultParams.putInt("errCode", -1);
                    resultParams.putString("errMsg", "华为token尚未获取成功，请稍后再试");
                    completion.invoke(resultParams);
                    return;
                }
                Log.d(LOGTAG, "HuaWeiBussID:" + bussID + " huaweiToken:" + regId);
                bussidPlatform = AppDataUtils.getInstance().getHuaweiBussId();
                String msg = "设置的华为BussID:" + bussID + "已忽略.使用:" + bussidPlatform;
                resultParams.putString("addMsg", msg);
                Log.d(LOGTAG, "huaweiBussid:" + bussidPlatform + " js BussId:" + bussID);
                break;

            case thirdPartID_OPPO:
                regId = AppDataUtils.getInstance().getOPPOPushRegisterId();
                if (regId.equals("")) {
                    resultParams.putInt("errCode", -1);
                    resultParams.putString("errMsg", "OPPO registerId 尚未获取成功，请稍后再试");
                    completion.invoke(resultParams);
                    return;
                }
                Log.d(LOGTAG, "OPPO BussID:" + bussID + " OPPO registerId:" + regId);
                bussidPlatform = AppDataUtils.getInstance().getOPPOBussId();
                String message = "设置的OPPOBussID:" + bussID + "已忽略.使用:" + regId;
                resultParams.putString("addMsg", message);
                Log.d(LOGTAG, "OPPO Bussid:" + bussidPlatform + " js BussId:" + bussID);
                break;

            case thirdPartID_VIVO:
                String regIdVIVO = AppDataUtils.getInstance().getVIVOPushRegId();   //获取保存的VIVOregid
                if (regIdVIVO.equals("")) {
                    resultParams.putInt("errCode", -1);
                    resultParams.putString("errMsg", "VIVO register Id 尚未获取成功，请稍后再试");
                    completion.invoke(resultParams);
                    return;
                }
                Log.d(LOGTAG, "VIVO BussID:" + bussID + " VIVO registerId:" + regIdVIVO);
                bussidPlatform = AppDataUtils.getInstance().getVIVOBussId();
                regId = regIdVIVO;  //为了给后面的 setOfflinePushToken 接口 填入我们自己的 registerId
                String messageVIVO = "设置的 VIVO BussID:" + bussID + "已忽略.使用:" + regId;
                resultParams.putString("addMsg", messageVIVO);
                Log.d(LOGTAG, "VIVO Bussid:" + bussidPlatform + " js BussId:" + bussID);
                break;

            // This vendor code is recognised but answered with -2 before any token work.
            case thirdPartID_MeiZu:
                resultParams.putInt("errCode", -2);
                resultParams.putString("errMsg", "魅族 暂不支持");
                completion.invoke(resultParams);
                return;

            default:
                resultParams.putInt("errCode", -2);
                resultParams.putString("errMsg", "暂不支持的第三方ID");
                completion.invoke(resultParams);
                return;
        }

        // 用厂商的 bussId 和 regId 设置离线推送 token
        final TIMOfflinePushToken token = new TIMOfflinePushToken(bussidPlatform, regId);
        token.setToken(regId);
        // Both SDK callbacks reuse resultParams, which already holds the addMsg text from the
        // chosen branch, so the final map carries that text alongside errCode.
        TIMManager.getInstance().setOfflinePushToken(token, new TIMCallBack() {
            @Override
            public void onError(int i, String s) {
                Log.e(LOGTAG, "setOfflinePushToken   thirdPartID:" + thirdPartID + " failed. code:" + i + " desc:" + s);
                resultParams.putInt("errCode", i);
                resultParams.putString("errMsg", "失败");
                completion.invoke(resultParams);
            }

            @Override
            public void onSuccess() {
                Log.d(LOGTAG, "setOfflinePushToken   thirdPartID:" + thirdPartID + "success.");
                resultParams.putInt("errCode", 0);
                resultParams.putString("errMsg", "设置小米BussID成功");
                completion.invoke(resultParams);
            }
        });
    }


    /**
     * All four events go out through this one emitter: TTTIMNewMessageEvent,
     * TTTIMConnectStatusEvent, TTTIMUserStatusEvent and TTTIMMsgImageDownloadEvent.
     */
    private void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    // region 第三方Id

    private static final int thirdPartID_Unknown = 0;   //无
    /**
     * Vendor codes read by setOfflinePushBussId. Its switch case labels need compile-time
     * constants, which these literal-initialised static final ints are.
     */
    private static final int thirdPartID_XiaoMi = 1;    //小米
    private static final int thirdPartID_HuaWei = 2;    //华为
    private static final int thirdPartID_OPPO = 3;      //OPPO
    private static final int thirdPartID_VIVO = 4;      //VIVO
    private static final int thirdPartID_MeiZu = 5;     //魅族
    private static final int thirdPartID_Max = 0xFFFF;
    //endregion

    private WritableArray parseNewMessages(List<TIMMessage> timMessages) {
        // Converts SDK messages into the format shared by the new-message event and
        // getLastUnReadMessages. A text element gives msgType 1 and msgText; an image element
        // gives msgType 2 with its level, format and an imageList; any other element gives 9999.
        // Null or empty input returns an empty array, and a message left with no elements is
        // omitted. As a side effect, a download is started for each image that is not original
        // size.
        if (null == timMessages || timMessages.size() == 0) {
            return Arguments.createArray();
        }

        WritableArray messageList = Arguments.createArray();

        for (TIMMessage timMessage : timMessages) {
            WritableArray msgElemList = Arguments.createArray();

            //解析消息段落
            long msgElemCount = timMessage.getElementCount();
            for (int i = 0; i < msgElemCount; i++) {
                // Null elements are skipped and do not count toward elemsCount.
                if (null == timMessage.getElement(i)) {
                    continue;
                }
                WritableMap aMessage = Arguments.createMap();//一个消息段落

                if (timMessage.getElement(i).getType() == TIMElemType.Text) {
                    //文本消息
                    aMessage.putInt("msgType", TTTIMMsgTypeText);

                    TIMTextElem e = (TIMTextElem) timMessage.getElement(i);
                    String text = e.getText();
                    // A null text becomes an empty string, so JavaScript always finds a string in
                    // msgText.
                    if (null != text) {
                        aMessage.putString("msgText", text);
                    } else {
                        aMessage.putString("msgText", "");
                    }
                    msgElemList.pushMap(aMessage);

                    continue;
                }

                if (timMessage.getElement(i).getType() == TIMElemType.Image) {
                    //图片消息
                    aMessage.putInt("msgType", TTTIMMsgTypeImage);

                    TIMImageElem e = (TIMImageElem) timMessage.getElement(i);
                    aMessage.putInt("compressLevel", e.getLevel());
                    aMessage.putInt("imageFormat", e.getImageFormat());

                    final ArrayList<TIMImage> imageList = e.getImageList();
                    // An image element without an image list still yields a msgType 2 entry, just
                    // with no imageList, after an error is logged.
                    if (imageList != null && imageList.size() > 0) {
                        WritableArray subList = Arguments.createArray();//一个消息段落中包含若干个图片
                        for (final TIMImage image : imageList) {
                            WritableMap imageMap = Arguments.createMap();
                            final String uuid = image.getUuid();
                            final String url = image.getUrl();
                            final long imageSize = image.getSize();
                            final long height = image.getHeight();
                            final long width = image.getWidth();
                            final TIMImageType imageType = image.getType();

                            imageMap.putString("uuid", uuid);
                            imageMap.putString("url", url);
                            // Sizes go in as doubles because WritableMap has no long setter.
                            // imageType is the ordinal of the SDK enum, so its number follows that
                            // enum's declaration order.
                            imageMap.putDouble("size", imageSize);
                            imageMap.putDouble("height", height);
                            imageMap.putDouble("width", width);
                            imageMap.putInt("imageType", imageType.ordinal());

                            //自动下载图片 到本地
                            //获取SD卡路径
                            String sdcardPath = InnerTools.GetSDCardPath(mReactContext);
                            // The cache directory is <SD card path>/<package name>/im_image_cache;
                            // mkdirs also creates any missing parent directories.
                            String localPathDir = sdcardPath + "/" + mReactContext.getPackageName() + "/im_image_cache";
                            File file = new File(localPathDir);
                            //创建该文件夹
                            if (!file.exists() || !file.isDirectory()) {
                                file.mkdirs();
                            }

                            // Each image is cached as <uuid>.jpg, so a later download for the same
                            // uuid targets the same path; localPath and the imagePath/imageName
                            // pair name one file.
                            final String localPath = file.getPath() + "/" + uuid + ".jpg"; //全路径
                            String imagePath = file.getPath(); //path( 最后不带/) + name
                            String imageName = uuid + ".jpg";

                            //首先查看需要查找的资源在缓存中是否存在
                            File mImage = new File(imagePath, imageName);

                            // Only a directory occupying the cache path is moved aside, renamed in
                            // the same folder to <uuid>_<yyyyMMddHHmmss stamp>_bak.jpg; an
                            // existing regular file is not moved.
                            if (mImage.exists() && mImage.isDirectory()) {
                                //存在,则需要将已有的资源备份名
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
                                Date curDate = new Date(System.currentTimeMillis());
                                String timeStamp = formatter.format(curDate);

                                String newFile = uuid + "_" + timeStamp + "_bak.jpg";

                                mImage.renameTo(new File(imagePath, newFile));
                            }

                            // Original-size images are listed with an empty imagePath and are not
                            // downloaded; only the other image types get a local copy.
                            if (imageType == TIMImageType.Original) {
                                imageMap.putString("imagePath", "");
                                subList.pushMap(imageMap);
                                continue;
                            }
                            // imagePath is set before the file exists. The download finishes
                            // asynchronously, and JavaScript learns its outcome from
                            // TTTIMMsgImageDownloadEvent, matched by uuid and imageType.
                            imageMap.putString("imagePath", localPath);
                            image.getImage(localPath,
                                    new TIMValueCallBack<ProgressInfo>() {
                                        @Override
                                        public void onError(int i, String s) {
                                        }

                                        @Override
                                        public void onSuccess(ProgressInfo progressInfo) {
                                            // Progress updates arrive through onSuccess. The event
                                            // is emitted only when currentSize equals totalSize,
                                            // and it carries the total as fileSize together with
                                            // the dimensions captured above.
                                            if (progressInfo.getCurrentSize() == progressInfo.getTotalSize()) {//下载完成
                                                WritableMap resultParams = Arguments.createMap();
                                                resultParams.putInt("errCode", 0);
                                                resultParams.putString("errMsg", "下载成功");
                                                resultParams.putString("uuid", uuid);
                                                //原图片的地址
                                                resultParams.putString("url", url);
                                                //原图、大图还是缩略图
                                                resultParams.putInt("imageType", imageType.ordinal());
                                                //本地地址
                                                resultParams.putString("imagePath", localPath);
                                                //图片大小
                                                resultParams.putDouble("fileSize", progressInfo.getTotalSize());
                                                resultParams.putDouble("height", height);
                                                resultParams.putDouble("width", width);

                                                Log.d(LOGTAG, "sendEvent TTTIMMsgImageDownloadEvent");
                                                sendEvent(mReactContext, "TTTIMMsgImageDownloadEvent", resultParams);
                                            }
                                        }
                                    },
                                    new TIMCallBack() {
                                        // A failed download also emits TTTIMMsgImageDownloadEvent,
                                        // carrying the SDK code, fileSize 0 and an empty
                                        // imagePath.
                                        @Override
                                        public void onError(int i, String s) {
                                            Log.e("LOGTAG", "getFile failed. code: " + i + " errmsg: " + s);
                                            WritableMap resultParams = Arguments.createMap();
                                            resultParams.putInt("errCode", i);
                                            resultParams.putString("errMsg", s);
                                            resultParams.putString("uuid", uuid);
                                            resultParams.putString("url", url);
                                            resultParams.putInt("imageType", imageType.ordinal());
                                            resultParams.putDouble("fileSize", 0);
                                            resultParams.putString("imagePath", "");

                                            Log.d(LOGTAG, "sendEvent TTTIMMsgImageDownloadEvent");
                                            sendEvent(mReactContext, "TTTIMMsgImageDownloadEvent", resultParams);
                                        }

                                        @Override
                                        public void onSuccess() {
                                        }
                                    });
                            // Added after the download starts; the map already holds the local
                            // path the download writes to.
                            subList.pushMap(imageMap);
                        }
                        aMessage.putArray("imageList", subList);
                    } else {
                        Log.e(LOGTAG, "Error. image message without image content.");
                    }

                    msgElemList.pushMap(aMessage);
                    continue;
                }

                //不支持的消息类型
                Log.d(LOGTAG, "onNewMessages TIMElemType=" + timMessage.getElement(i).getType());
                aMessage.putInt("msgType", TTTIMMsgTypeupSupport);
                msgElemList.pushMap(aMessage);
            }

            // Only messages with at least one converted element are reported, so a message whose
            // elements are all null disappears from the output.
            if (msgElemList.size() > 0) {
                WritableMap messageMap = Arguments.createMap();
                // conversationType and status are ordinals of SDK enums, so their numbers follow
                // those enums' declaration order.
                messageMap.putInt("conversationType", timMessage.getConversation().getType().ordinal());
                messageMap.putString("sender", timMessage.getSender());  //发送者
                messageMap.putString("msgId", timMessage.getMsgId());   //消息ID
                messageMap.putInt("elemsCount", msgElemList.size());    //消息段落的数量
                messageMap.putArray("msgElemsList", msgElemList);       //消息段落列表
                messageMap.putInt("status", timMessage.status().ordinal());//消息状态,
                messageMap.putDouble("timestamp", timMessage.timestamp());  //时间,自1970年1月1日以来的秒数
                messageMap.putBoolean("isSelf", timMessage.isSelf());   //是否自己发送的消息
                //获取离线推送 附加字段
                try {
                    TIMMessageOfflinePushSettings offlinePushSetting = timMessage.getOfflinePushSettings();
                    // The try block covers settings whose description or extension cannot be read;
                    // any exception there marks the message as not carrying an inner offline push
                    // instead of dropping it.
                    if (null != offlinePushSetting &&
                            !offlinePushSetting.getDescr().isEmpty() &&
                            !offlinePushSetting.getDescr().equals("")) {
                        messageMap.putBoolean("isInnerOfflinePush", true);
                        messageMap.putString("innerOfflinePushText", offlinePushSetting.getDescr());
                        // new String on the extension bytes decodes them with the platform default
                        // charset, which is UTF-8 on Android.
                        messageMap.putString("innerOfflinePushExt", new String(offlinePushSetting.getExt()));
                    } else {
                        messageMap.putBoolean("isInnerOfflinePush", false);
                    }
                } catch (Exception exp) {
                    Log.e(LOGTAG, "解析消息离线属性异常");
                    exp.printStackTrace();
                    messageMap.putBoolean("isInnerOfflinePush", false);
                }

                messageList.pushMap(messageMap);
            } //end if count > 0

        }//end for timMessages


        return messageList;
    }
}
