/*
 * Sets up the process-wide services the React Native app needs: crash capture, two delayed
 * background jobs for crash upload and log cleanup, the image picker, and in the main process only
 * a network monitor and an offline IM push listener. mReactNativeHost supplies the native packages
 * and takes the JS bundle path from CodePush. Push registration waits until JS reports it has
 * loaded through onJSLoaded, which sets mIsJsLoaded and registers push on the manufacturer's
 * channel. setPushRegisterResult refuses to call into JS before that flag is set. Foreground and
 * background changes from ForegroundCallbacks update a flag and timestamps.
 */
package com.renrovex.fatboy;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.StrictMode;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.coloros.mcssdk.callback.PushAdapter;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.horcrux.svg.SvgPackage;
import com.huawei.android.pushagent.api.PushManager;
import com.microsoft.codepush.react.CodePush;
import com.swmansion.gesturehandler.react.RNGestureHandlerPackage;
import com.tencent.imsdk.TIMGroupReceiveMessageOpt;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMOfflinePushListener;
import com.tencent.imsdk.TIMOfflinePushNotification;
import com.tencent.qalsdk.sdk.MsfSdkUtils;
import com.renrovex.album.load.GlideAlbumLoader;
import com.renrovex.crash.CrashHandler;
import com.renrovex.crash.LogCollector;
import com.renrovex.react.ReactTTPackage;
import com.renrovex.react.TTUtility;
import com.renrovex.tools.InnerTools;
import com.renrovex.util.ActivityManager;
import com.renrovex.util.AppDataUtils;
import com.renrovex.util.ConnectionReceiver;
import com.renrovex.util.ForegroundCallbacks;
import com.renrovex.util.LogUtil;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.yanzhenjie.album.Album;
import com.yanzhenjie.album.AlbumConfig;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class MainApplication extends Application implements ReactApplication, TTUtility.JSLoadListener, ForegroundCallbacks.Listener {
    public static final String TAG = LogUtil.makeLogTag(MainApplication.class);
    /**
     * Null until onCreate sets it to the application context.
     */
    public static Context globalContext = null;
    public static updateActivity updateActivityInstance = null;
    public static JSONObject updateAppInfo = null;

    private ConnectionReceiver connectionReceiver;  // net state change monitor

    public static Context getGlobalContext() {
        return globalContext;
    }

    public Date mLaunchDate;

    /**
     * Only the value 4 changes behaviour here: setPushRegisterResult then also reports the Xiaomi
     * reg id.
     */
    public int mPushNotificationType = 1; //初始一个默认推送类型
    private Boolean mIsAppInForeground = false;
    /**
     * This and mToBackgroundTimeMillis hold System.currentTimeMillis from the latest change to
     * foreground or background. Both stay 0 until the first change.
     */
    private long mToForegroundTimeMillis = 0;
    private long mToBackgroundTimeMillis = 0;
    /**
     * Gate for setPushRegisterResult. It stays false until JS calls onJSLoaded.
     */
    public boolean mIsJsLoaded=false;     // JS落地页是否成功onload事件

    //实现JSLoadListener中接口，JS加载完成后注册推送
    @Override
    public void onJSLoaded() {
        Log.d(TAG,"onJSLoaded");
        // The flag is set before registering, so any later setPushRegisterResult call passes its
        // check.
        mIsJsLoaded=true;
        registerPush();
    }

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // Developer support is off, so the bundle is read from the file given by
            // getJSBundleFile rather than from a development server.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // ReactTTPackage gets whatever MainActivity.instance holds when the package list is
            // built. That is null if no activity exists yet.
            return Arrays.<ReactPackage>asList(
                    new MainReactPackage(),
                    new SvgPackage(),
                    new RNGestureHandlerPackage(),
                    new CodePush(AppDataUtils.getInstance().getRNCodePushDeploymentKey(),MainApplication.this, false, AppDataUtils.getInstance().getCodePushServerURL()),
                    new ReactTTPackage(MainActivity.instance)
            );
        }

        @Override
        protected String getJSBundleFile() {
            // Lets CodePush choose which bundle file to load, which lets updates it has downloaded
            // take effect.
            return CodePush.getJSBundleFile();
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        mLaunchDate = new Date();
        // Filled in early so the threads below and static callers can use getGlobalContext.
        globalContext = getApplicationContext();

        int pid = android.os.Process.myPid();
        Log.d(TAG, "pid is " + pid);
        // The crash handler starts before the other setup, so crashes during it are captured too.
        CrashHandler.getInstance(globalContext)
                .init(); //崩溃捕获开启

        // After a 5 second delay, sends crash logs to the URL from AppDataUtils, unless getForTest
        // is true, in which case it only logs a warning.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(5000);//线程休眠5秒
                    if(!AppDataUtils.getInstance().getForTest()){
                        LogCollector.init(MainApplication.this.getApplicationContext(), AppDataUtils.getInstance().getCrashUploadUrl(), null);
                        LogCollector.upload(false);
                    }
                    else{
                        Log.e(TAG,"注意：调试模式或测试模式，不上传crash日志！！！");
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        // After a 5 second delay, passes 7 to LogUtil.removeFileByTime for the app's log folder on
        // external storage, but only when that folder exists as a directory.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(5000);//线程休眠5秒
                    String strLogPath = InnerTools.GetSDCardPath(globalContext) + "/" + MainApplication.this.getPackageName() + "/Log";//log path
                    File file = new File(strLogPath);
                    if(file.exists()&&file.isDirectory())
                    {
                        LogUtil.removeFileByTime(strLogPath,7);  //delete log
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        // 文件URI暴露导致应用崩溃，设置空的VmPolicy忽略
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        // Registers this application as a listener, which feeds onBecameForeground and
        // onBecameBackground below.
        ForegroundCallbacks.init(this);
        ForegroundCallbacks.get().addListener(this);

        //图片选择初始化
        Album.initialize(AlbumConfig.newBuilder(this)
                .setAlbumLoader(new GlideAlbumLoader())
                .setLocale(Locale.CHINA)
                .build()
        );

        //仅在主进程中执行
        if (MsfSdkUtils.isMainProcess(this)) {

            registerNetStatusMonitor();  //注册网络状态监听
            Log.i(TAG, "TIMManager setOfflinePushListener");
            //设置离线推送监听器，收到腾讯的APP在后台，收到消息push一条通知的回调
            TIMManager.getInstance().setOfflinePushListener(new TIMOfflinePushListener() {
                @Override
                public void handleNotification(TIMOfflinePushNotification notification) {
                    Log.i(TAG, "recv offline push:" + notification.getContent());
                    // Shows a notification only when the group option is ReceiveAndNotify. Any
                    // other option drops the push after logging it.
                    if (notification.getGroupReceiveMsgOpt() == TIMGroupReceiveMessageOpt.ReceiveAndNotify) {
                        // The ext bytes are decoded with the platform default charset and used
                        // only for the log line.
                        String ext = new String(notification.getExt());
                        Log.i(TAG, "Notify offline push!  title:" + notification.getTitle() + " content:" +notification.getContent() + " ext:" + ext + " MsgOpt:" + notification.getGroupReceiveMsgOpt().toString());

                        notification.doNotify(getApplicationContext(), R.drawable.ic_launcher);
                    }
                }
            });
        }

        SoLoader.init(this, /* native exopackage */ false);
    }

    //推送前处理
    public void setPushRegisterResult() {
        // Returns with only a log line until onJSLoaded has run, since calling into React Native
        // earlier would throw.
        if(!mIsJsLoaded) //防止因onJSLoaded未加载完成引起的RN调用android方法抛异常
        {
            Log.e(TAG,"JS do not loaded.");
            return;
        }
        String uDeviceToken = AppDataUtils.getInstance().getDeviceToken();
        String uXiaomiRegId ="";
        // For any type other than 4 the Xiaomi id stays empty, so only the device token can be
        // reported.
        if(mPushNotificationType==4)
        {
            uXiaomiRegId=AppDataUtils.getInstance().getXiaomiRegId();
        }

        try {
            // Reports when at least one id is non-empty. Example: type 1 with an empty device
            // token leaves both strings empty, so it logs an error and calls nothing.
            if (uXiaomiRegId.length() != 0 || uDeviceToken.length() != 0) {
                TTUtility.registerPushSuccess(uXiaomiRegId, uDeviceToken, MainApplication.this);
            } else  // length==0，注册失败
            {
                Log.e(TAG, "both miPushRegId and deviceToken length == 0");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Xiaomi push is registered on every device. The manufacturer name then picks at most one
     * extra channel.
     */
    public void registerPush() {
        //注册小米推送
        MiPushClient.registerPush(this, AppDataUtils.getInstance().getXiaomiPushAppId(), AppDataUtils.getInstance().getXiaomiPushAppKey());
        //注册厂商离线推送
        String business = Build.MANUFACTURER; // 制造商
        if (business != null) {
            // The manufacturer name is matched by lowercase substring, checked in order Huawei,
            // OPPO, vivo, and the first match wins.
            if (business.toLowerCase(Locale.ENGLISH).contains("huawei")) //华为手机
            {
                //华为初始化
                PushManager.requestToken(this);
            } else if (business.toLowerCase().contains("oppo")) {   //oppo手机
                initOppoPush(this);
            } else if (business.toLowerCase().contains("vivo")) {   //vivo手机
                initVIVOPush(this);
            } else {
                Log.e(TAG, business + " 暂不支持厂商自有离线推送通知");
            }
        } else {
            Log.e(TAG, "获取Build.MANUFACTURER失败，无法确定设备制造商，注册厂商推送失败");
        }
    }

    // 注册oppo离线推送
    public void initOppoPush(Context context) {
        try {
            // Does nothing on devices where the OPPO SDK reports no support.
            if (com.coloros.mcssdk.PushManager.isSupportPush(context)) {

                // 注册接口
                com.coloros.mcssdk.PushManager pushManager = com.coloros.mcssdk.PushManager.getInstance();
                if (pushManager != null) {
                    String sdkVersion = pushManager.getSDKVersion();
                    Log.d(TAG, "OPPO Push SDK version:" + sdkVersion);
                    String oppoPushAppKey = AppDataUtils.getInstance().getOPPOPushAppKey();
                    String oppoPushAppSecret = AppDataUtils.getInstance().getOPPOPushAppSecret();
                    pushManager.register(context, oppoPushAppKey, oppoPushAppSecret, new PushAdapter() {

                        @Override
                        public void onRegister(int responseCode, String registerID) {
                            // A response code of 0 means success, and the register id is saved
                            // through AppDataUtils for later use.
                            if (responseCode == 0) //注册成功
                            {
                                Log.d(TAG, "OPPO PUSH注册成功，registerId=" + registerID);
                                AppDataUtils.getInstance().setOPPOPushRegisterId(registerID);
                            } else {//注册失败
                                // On failure the registerID argument is logged as the error text,
                                // and the app key is shown only from its sixth character on.
                                Log.e(TAG, "OPPO PUSH注册失败！错误码：" + responseCode + "   错误信息：" + registerID + "   appKey:" + oppoPushAppKey.substring(5) + " (已省略前5位)");
                            }
                        }
                    });
                } else {
                    Log.e(TAG, "pushManager is null");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initVIVOPush(Context context) {
        // initialize runs before isSupport, so the support check is made on an initialized client.
        PushClient.getInstance(this).initialize();
        if (PushClient.getInstance(this).isSupport()) {
            PushClient.getInstance(getApplicationContext()).turnOnPush(new IPushActionListener() {
                @Override
                public void onStateChanged(int state) {
                    // State 0 means push was turned on, and any other value is logged as an error.
                    if (state == 0) {
                        Log.d(TAG, "VIVO PUSH 打开push成功");
                    } else {
                        Log.e(TAG, "VIVO PUSH 打开push异常[" + state + "]");
                    }
                }
            });

        } else {
            Log.e(TAG, "VIVO当前设备不支持离线推送");
        }
    }

    // 动态注册监听接口
    public void registerNetStatusMonitor() {
        IntentFilter filter = new IntentFilter();
        // Listens for the platform connectivity-change broadcast.
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // The receiver object is created once and reused, but each call to this method registers
        // it again.
        if (connectionReceiver == null) {
            connectionReceiver = new ConnectionReceiver();
        }
        // 注册广播接收者
        registerReceiver(connectionReceiver, filter);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, which comes before onCreate, so classes in secondary dex
        // files can load by the time onCreate runs.
        MultiDex.install(this);  // 解决分包问题
    }


    @Override
    public void onBecameForeground() {
        Log.e("", "切换到前台");
        mToForegroundTimeMillis = System.currentTimeMillis();
        mIsAppInForeground = true;
        Activity activity = ActivityManager.getInstance().getCurrentActivity();
        if(activity != null)
            Log.e(TAG, "current activity:" + String.valueOf(activity.getClass()));
    }

    @Override
    public void onBecameBackground() {
        Log.e("", "切换到后台");
        mToBackgroundTimeMillis = System.currentTimeMillis();
        mIsAppInForeground = false;
    }

    /**
     * Returns the boxed flag kept by the two callbacks above. It is false before the first change.
     */
    public  Boolean isAppInForeground(){
        return mIsAppInForeground;
    }
}
