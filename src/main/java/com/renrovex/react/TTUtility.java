/*
 * Exposes device, permission, update, notification and push functions to React Native JavaScript
 * as the native module "TTUtility". Each React method answers through its JS Callback with a map
 * that holds errCode and errMsg plus fields specific to that call. Work that finishes later
 * (permission prompts, GPS settings, Wi‑Fi lookup, update download) keeps the callback in a field
 * or reports through device events. Static fields let push and notification code that has no
 * module reference emit to JS. Messages that arrive before JS reports it has loaded
 * (jsRegisterEvent type 1) are queued and replayed by a one-second Handler loop. Update downloads
 * bind NativeDownLoadService, handle its progress broadcasts one at a time on a single-thread
 * executor, check the MD5, and save the result that checkAppUpdate reads later.
 */
package com.renrovex.react;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.renrovex.bean.VersionGetBean;
import com.renrovex.fatboy.MainActivity;
import com.renrovex.fatboy.MainApplication;
import com.renrovex.fatboy.R;
import com.renrovex.fatboy.SplashScreen;
import com.renrovex.service.DownloadService;
import com.renrovex.service.NativeDownLoadService;
import com.renrovex.tools.InnerTools;
import com.renrovex.util.AppDataUtils;
import com.renrovex.util.AppUtils;
import com.renrovex.util.DeviceUtils;
import com.renrovex.util.FileUtils;
import com.renrovex.util.LocationUtils;
import com.renrovex.util.LogUtil;
import com.renrovex.util.NetworkUtils;
import com.renrovex.util.NotificationsUtils;
import com.renrovex.util.PermissionPageUtils;
import com.renrovex.util.UpdateAppUtils;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.DefaultRationale;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.Rationale;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The constructor writes itself and its context into static fields. A later instance therefore
 * replaces the context used by every static sender (registerPushSuccess, checkPushMsg,
 * checkNotifyMsg, execHandler).
 */
public class TTUtility extends ReactContextBaseJavaModule implements LifecycleEventListener {
    /**
     * Tag used for every log line from this module.
     */
    private static final String LOGTAG = LogUtil.makeLogTag(TTUtility.class);
    /**
     * Set by the constructor. Only onActivityResult reads it, to tell whether a module exists yet.
     */
    private static TTUtility instance = null;
    /**
     * Static so that the static push methods can emit events without a module reference. It stays
     * null until the first module is constructed. registerPushSuccess checks it for null before
     * use; checkPushMsg, checkNotifyMsg and execHandler use it directly.
     */
    private static ReactApplicationContext mReactContext;
    /**
     * Becomes true when JS sends jsRegisterEvent type 1, and is reset by pushServerInitVar. While
     * false, incoming push messages are queued in initList instead of being emitted.
     */
    private static boolean isJsLoadCpmplete = false;
    /**
     * FIFO queue of message Intents that wait for JS to load. checkPushMsg and checkNotifyMsg
     * append to it; each tick of execHandler removes one entry from the front.
     */
    private static List<Intent> initList = new ArrayList<Intent>();
    /**
     * Created lazily by execHandler on the calling thread's looper and set to null by
     * pushServerInitVar. Runnables already posted on a previous Handler are not removed when it is
     * set to null.
     */
    private static Handler mHandler = null;
    /**
     * Created only in checkAccessPermission on API 23 and later. callPhone and
     * getCurrentConnectedWifi pass whatever value it holds at that moment.
     */
    private Rationale mRationale;
    Object[] undefined = new Object[0];
    /**
     * Stored by openGpsSettings and used once by onHostResume when the activity comes back to the
     * foreground.
     */
    private Callback OpenGpsSettingsCallback = null;
    /**
     * One slot shared by every checkAccessPermission call. A new call replaces a callback still
     * waiting for a permission answer. requestPermission's grant and deny actions invoke it and
     * then set it to null.
     */
    private Callback checkAccessPermissionCallback = null;
    /**
     * Held while the location permission prompt is pending. Every answer path invokes it once and
     * sets it to null, so a late second action only logs.
     */
    private Callback getCurrentConnectedWifiCallback = null;
    private Callback installUpdatePkgeCallback = null;
    private boolean isBindedConnectServer = false;
    /**
     * The binder of the bound NativeDownLoadService. onServiceConnected assigns it and uses it to
     * pass the download parameters and start the download.
     */
    private NativeDownLoadService.DownloadBinder mDownloadBinder = null;
    /**
     * A new connection is created for each download. The receiver and onServiceDisconnected use it
     * to unbind when the download ends.
     */
    private ServiceConnection mServiceConnection = null;
    private BroadcastReceiver mMessageReceiver = null;
    /**
     * Values used here: 0 idle or finished successfully, 1 downloading, 2 cancelled, 3 error.
     * onServiceConnected sets it to 1. The receiver adopts each status it receives and ignores
     * broadcasts while the value is 0.
     */
    private int mDownLoadStauts = 0;//下载更新包的状态
    /**
     * URL of the current download. It is either the argument or the "downLoadUrl" value from
     * updateAppInfo.
     */
    private String mDownloadUpdateUrl = null;
    /**
     * Directory of the current download. When no path is given it defaults to the external cache
     * dir.
     */
    private String mDownloadUpdateSavePath = null;
    /**
     * When the caller supplies a name it always starts with "/", so the code can append it to the
     * directory by plain concatenation, e.g. "/x/cache" + "/app.apk".
     */
    private String mDownloadUpdateFileName = null;
    //下载状态按发送顺序逐个处理
    private final Executor mDownloadStatusThread = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * The activity passed at construction. It is used for UI work, permission prompts, starting
     * services and cast to MainActivity/MainApplication.
     */
    private Activity mActivity;
    /**
     * The screenshot directory: SD-card path + "/" + package name + "/cache_image". The
     * constructor creates it; screenShot writes screenShot.png into it.
     */
    final private File cache;

    /**
     * Told once JS reports that it has loaded. By default it is the application object.
     */
    private JSLoadListener mJSLoadListener = null;

    /**
     * Replaces the default listener set in the constructor. Passing null turns off the
     * notification in jsRegisterEvent.
     */
    public void setJSLoadListener(JSLoadListener Listener) {
        mJSLoadListener = Listener;
    }

    /**
     * Registers for lifecycle events so that onHostResume can finish openGpsSettings. It casts the
     * application context to MainApplication, so the activity must belong to that application
     * class. Example: with SD path "/sdcard" and package "a.b", the cache folder is
     * "/sdcard/a.b/cache_image".
     */
    public TTUtility(ReactApplicationContext reactContext, Activity activityContext) {
        super(reactContext);
        instance = this;
        mActivity = activityContext;
        mReactContext = reactContext;
        // Without this registration onHostResume never fires, and the callback stored by
        // openGpsSettings would never be answered.
        reactContext.addLifecycleEventListener(this);
        mJSLoadListener = (MainApplication) (mActivity.getApplicationContext());

        String sdCardPath = InnerTools.GetSDCardPath(activityContext);
        String cacheDir = sdCardPath + "/" + mActivity.getPackageName() + "/cache_image";
        File file = new File(cacheDir);
        cache = file;
        // An existing directory is left as it is. Otherwise mkdirs also creates any missing parent
        // folders.
        if (file.exists() && file.isDirectory()) {
        } else {
            file.mkdirs();
        }
    }

    @Override
    public String getName() {
        // JavaScript finds this module under this exact name in NativeModules.
        return "TTUtility";
    }


    /**
     * Runs on every resume, not only after the GPS settings screen, and answers only if a GPS
     * callback is waiting. The field is cleared before invoke so that a later resume cannot call
     * the same callback again. gpsEnabled reflects the GPS state at the moment of resume.
     */
    @Override
    public void onHostResume() {
        if (null != OpenGpsSettingsCallback) {
            Callback callback = OpenGpsSettingsCallback;
            OpenGpsSettingsCallback = null;
            boolean isOpenGPS = LocationUtils.isGpsEnabled(mReactContext);
            WritableMap map = Arguments.createMap();
            map.putInt("errCode", 0);
            map.putString("errMsg", "成功");
            map.putBoolean("gpsEnabled", isOpenGPS);
            callback.invoke(map);
        }
    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {

    }

    /**
     * A static entry point that works only after a module has been constructed. The
     * install-permission request code is accepted and does nothing. Every other request code is
     * logged. Nothing is passed on to JS.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (null != instance) {
            if (PermissionPageUtils.INSTALL_PERMISSION_REQUEST_CODE == requestCode) {
            } else {
                android.util.Log.e(LOGTAG, "resultCode:" + resultCode + " NOT support. data:" + data);

            }
        } else {
            android.util.Log.e(LOGTAG, "instance is NULL.");
        }
    }

    @ReactMethod
    public void screenShot(final int left, final int top, final int width, final int height, final boolean saveToPhotoAlbum, ReadableMap map, final Callback callback) {
        // A negative origin is rejected right away with errCode -1 and a null filePath, before any
        // UI work.
        if (left < 0 || top < 0) {
            Log.e(LOGTAG, "screenShot params error.x:" + left + " y:" + top);
            WritableMap resultMap = Arguments.createMap();
            resultMap.putInt("errCode", -1);
            resultMap.putString("errMsg", "参数错误");
            resultMap.putString("filePath", null);
            callback.invoke(resultMap);
            return;
        }
        // A zero or negative size is rejected in the same way, because createBitmap cannot build
        // an empty bitmap.
        if (width <= 0 || height <= 0) {
            Log.e(LOGTAG, "screenShot params error.width:" + width + " height:" + height);
            WritableMap resultMap = Arguments.createMap();
            resultMap.putInt("errCode", -1);
            resultMap.putString("errMsg", "参数错误");
            resultMap.putString("filePath", null);
            callback.invoke(resultMap);
            return;
        }

        // The drawing cache of the decor view must be built on the UI thread. The callback is
        // therefore also invoked from the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View rootView = mActivity.getWindow().getDecorView();
                DisplayMetrics dm = new DisplayMetrics();
                mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                rootView.setDrawingCacheEnabled(true);
                rootView.buildDrawingCache();
                Bitmap bitmap = rootView.getDrawingCache();

                Rect frame = new Rect();
                mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                // The top of the visible frame is the status bar height. It is added to the
                // caller's top when cropping, so y = 0 means the first row below the status bar.
                int statusBarH = frame.top;
                int valledHeight = height;
                int valledWidth = width;
                // Clamps the crop to the display. Example: heightPixels 1920, status bar 60, top
                // 1800, height 200. Since 2000 > 1860, the height becomes 1860 − 1800 = 60. With
                // widthPixels 1080, left 1000 and width 200, the width becomes 80.
                if (top + height > dm.heightPixels - statusBarH)
                    valledHeight = dm.heightPixels - statusBarH - top;
                if (left + width > dm.widthPixels)
                    valledWidth = dm.widthPixels - left;

                Bitmap curScreenShot = Bitmap.createBitmap(bitmap, left, top + statusBarH, valledWidth, valledHeight);
                // The cache is turned off only after the crop has been taken from it, which frees
                // the full-window cache.
                rootView.setDrawingCacheEnabled(false);
                try {
                    // 将Bitmap制作成缓存图片
                    File cacheSign = new File(cache, "screenShot.png");
                    cacheSign.createNewFile();
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(cacheSign));
                    // PNG is lossless, so the quality value 100 has no effect on the output.
                    curScreenShot.compress(Bitmap.CompressFormat.PNG, 100, bos);
                    bos.close();

                    // A failure while saving to the gallery is caught here and only printed. The
                    // call still reports success with the cache file path.
                    if (saveToPhotoAlbum) {
                        try {
                            String curTime = System.currentTimeMillis() + "";
                            String filename = "screenShot_" + curTime + ".png";
                            String url = MediaStore.Images.Media.insertImage(mReactContext.getContentResolver(), cacheSign.getAbsolutePath(), filename, "");
                            // If insertImage returns null, Uri.parse throws. The inner catch
                            // absorbs that as well.
                            mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(url)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    WritableMap resultMap = Arguments.createMap();
                    resultMap.putInt("errCode", 0);
                    resultMap.putString("errMsg", "成功");
                    resultMap.putString("filePath", cacheSign.getPath());
                    callback.invoke(resultMap);
                } catch (Exception e) {
                    e.printStackTrace();
                    WritableMap resultMap = Arguments.createMap();
                    resultMap.putInt("errCode", -5);
                    resultMap.putString("errMsg", "发生异常");
                    resultMap.putString("filePath", null);
                    callback.invoke(resultMap);
                } finally {
                    // The cropped bitmap is recycled after the callback in every case, because the
                    // callback receives only the path.
                    curScreenShot.recycle();
                }
            }
        });
    }

    @ReactMethod
    public void callPhone(final String phoneNumber, ReadableMap params, final Callback callback) {
        final WritableMap CallPhoneResult = Arguments.createMap();
        AndPermission.with(mActivity)
                .permission(Manifest.permission.CALL_PHONE)
                .rationale(mRationale)
                .onGranted(new Action() {
                    @Override
                    public void onAction(List<String> permissions) {
                        try {
                            int hasCallPhonePermission = ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.CALL_PHONE);
                            // The number is appended to "tel:" without any checking. Parsing and
                            // dialling are left to the system.
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
                            mActivity.startActivity(intent);
                            CallPhoneResult.putInt("errCode", 0);
                            CallPhoneResult.putString("errMsg", "成功");
                            CallPhoneResult.putBoolean("result", true);
                            callback.invoke(CallPhoneResult);
                        } catch (Exception e) {
                            CallPhoneResult.putInt("errCode", -5);
                            CallPhoneResult.putString("errMsg", "发生异常");
                            CallPhoneResult.putBoolean("result", false);
                            callback.invoke(CallPhoneResult);
                        }
                    }
                })
                .onDenied(new Action() {
                    @Override
                    public void onAction(List<String> permissions) {
                        CallPhoneResult.putInt("errCode", -4);
                        CallPhoneResult.putString("errMsg", "失败,用户未赋予权限");
                        CallPhoneResult.putBoolean("result", false);
                        callback.invoke(CallPhoneResult);
                    }
                })
                .start();
    }

    @ReactMethod
    public void getAppVersion(ReadableMap map, Callback callback) {
        String versionName = "";
        WritableMap MapVersion = Arguments.createMap();
        try {
            PackageManager pm = mReactContext.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(mReactContext.getPackageName(), 0);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) {
                MapVersion.putInt("errCode", -1);
                MapVersion.putString("errMsg", "未获取到有效的版本信息");
                MapVersion.putString("version", versionName);
                callback.invoke(MapVersion);
                return;
            }

            // The build number is added only when the key is present and set to true. A missing
            // map or a missing key returns only the name.
            if (null != map && map.hasKey("versionCode")) {
                Boolean versionCode = map.getBoolean("versionCode");
                if (versionCode) {
                    String versionBuild = String.valueOf(pi.versionCode);
                    if (versionBuild == null || versionBuild.length() <= 0) {
                        MapVersion.putInt("errCode", -1);
                        MapVersion.putString("errMsg", "未获取到有效的编译版本信息");
                        MapVersion.putString("versionCode", versionBuild);
                        callback.invoke(MapVersion);
                        return;
                    }
                    MapVersion.putString("versionCode", versionBuild);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("VersionInfo", "Exception", e);
            MapVersion.putInt("errCode", -5);
            MapVersion.putString("errMsg", "发生异常");
            MapVersion.putString("version", versionName);
            callback.invoke(MapVersion);
            return;
        }
        MapVersion.putInt("errCode", 0);
        MapVersion.putString("errMsg", "成功");
        MapVersion.putString("version", versionName);
        callback.invoke(MapVersion);
    }

    @ReactMethod
    public void checkAppUpdate(ReadableMap map, Callback callback) {
        String appVersion = AppDataUtils.getApplicationVersion(mActivity);
        String downloadApkVersion = AppDataUtils.getInstance().getDownloadApkVersion();
        String updateApkVersion = AppDataUtils.getInstance().getUpdateApkVersion();
        boolean isAppScalable = AppDataUtils.isNeedUpdate(appVersion, updateApkVersion);

        WritableMap resultMap = Arguments.createMap();
        resultMap.putString("appName", AppUtils.getAppName(mActivity));

        // No update version means the update check did not produce data. The call answers -1 with
        // both flags false and no version or URL fields.
        if (updateApkVersion == null || updateApkVersion.length() == 0) {
            resultMap.putInt("errCode", -1);
            resultMap.putString("errMsg", "检查更新信息失败");
            resultMap.putBoolean("isAppScalable", false);
            resultMap.putBoolean("isReadyForInstall", false);
            callback.invoke(resultMap);
            return;
        }

        resultMap.putInt("errCode", 0);
        resultMap.putString("errMsg", "成功");
        boolean isReadyForInstall = false;
        if (isAppScalable) {
            // The path and file name were saved by the download receiver after a successful
            // download. When they are empty, the defaults are the external cache dir and the
            // default update file name.
            String savePath = AppDataUtils.getInstance().getSavedString("downloadUpdateSavePath");
            if (savePath == null || savePath.equals(""))
                savePath = mActivity.getExternalCacheDir().toString();

            String fileName = AppDataUtils.getInstance().getSavedString("downloadUpdateFileName");
            if (fileName == null || fileName.equals(""))
                fileName = AppDataUtils.getInstance().updateDownloadFileName;

            // Plain concatenation works because downloadUpdatePkg always saves a file name that
            // starts with "/", e.g. ".../cache" + "/update.apk".
            String installFilePath = savePath + fileName;
            //本地存在已经下载完成的安装包
            if (downloadApkVersion.equals(updateApkVersion) && !downloadApkVersion.equals("")) {
                PackageManager pm = mActivity.getPackageManager();
                // getPackageArchiveInfo returns null for a missing or unreadable file, and then
                // isReadyForInstall stays false.
                PackageInfo info = pm.getPackageArchiveInfo(installFilePath, PackageManager.GET_ACTIVITIES);
                if (null != info) {
                    String downloadApkPkgNativeVersion = info.versionName;

                    if (null != downloadApkPkgNativeVersion && downloadApkPkgNativeVersion.equals(downloadApkVersion))
                        isReadyForInstall = true;
                }
            } else {
                Log.e(LOGTAG, "local apk check failed.");
            }
            if (isReadyForInstall)
                resultMap.putString("installFilePath", installFilePath);
        } else {
            // When no update is needed but the two versions differ, the only effect is a log line
            // saying the server's version is lower.
            if (!updateApkVersion.equals(appVersion))
                Log.e(LOGTAG, "服务端返回的版本号低于当前应用版本号");
        }

        resultMap.putString("appVersion", appVersion);
        resultMap.putBoolean("isAppScalable", isAppScalable);
        resultMap.putBoolean("isReadyForInstall", isReadyForInstall);
        resultMap.putString("updateUrl", AppDataUtils.getInstance().getUpdateApkDownloadUrl());
        resultMap.putString("updateDescription", AppDataUtils.getInstance().getUpdateApkDescription());
        if (isReadyForInstall)
            resultMap.putString("updateVersion", updateApkVersion);
        else
            resultMap.putString("updateVersion", AppDataUtils.getInstance().getUpdateApkVersion());

        callback.invoke(resultMap);
    }

    @ReactMethod
    public void updateApp(String url, ReadableMap map, Callback callback) {
        if (null == url || url.isEmpty()) {
            WritableMap resultMap = Arguments.createMap();

            resultMap.putInt("errCode", -1);
            resultMap.putString("errMsg", "url无效");
            resultMap.putBoolean("result", false);
            callback.invoke(resultMap);
            return;
        }

        //升级包需要安装权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean haveInstallPermission = PermissionPageUtils.haveInstallPermission(mActivity);
            if (!haveInstallPermission) {
                PermissionPageUtils.startInstallPermissionSettingActivity(mActivity);
                WritableMap resultMap = Arguments.createMap();
                resultMap.putInt("errCode", -4);
                resultMap.putString("errMsg", "暂无安装应用权限");
                resultMap.putString("errMsgExt", "暂无安装应用权限，已向用户申请，可稍后再次发起该操作");
                callback.invoke(resultMap);
                return;
            }
        }
        File filePath = mActivity.getExternalCacheDir();
        String path = filePath.toString();
        Intent intent = new Intent(mActivity, DownloadService.class);
        intent.putExtra("url", url);
        intent.putExtra("path", path);
        mActivity.startService(intent);

        WritableMap resultMap = Arguments.createMap();
        resultMap.putInt("errCode", 0);
        resultMap.putString("errMsg", "启动成功");
        resultMap.putBoolean("result", true);
        callback.invoke(resultMap);
    }

    @ReactMethod
    public void setPushMsgType(int type, ReadableMap map, Callback callback) {
        MainApplication MainApp = (MainApplication) (mActivity.getApplicationContext());
        MainApp.mPushNotificationType = type;
        WritableMap resultMap = Arguments.createMap();
        resultMap.putInt("errCode", 0);
        resultMap.putString("errMsg", "启动成功");
        resultMap.putBoolean("result", true);
        callback.invoke(resultMap);
    }

    @ReactMethod
    public void jsRegisterEvent(int type, ReadableMap map, final Callback callback) {
        Log.d(LOGTAG, "jsRegisterEvent  type:" + type);
        // With no callback, nothing is done, not even for type 1. The JS-loaded flag then stays
        // false and queued messages keep waiting.
        if (null == callback) {
            Log.e(LOGTAG, "callback is NULL.");
            return;
        }
        WritableMap resultMap = Arguments.createMap();

        if (0 == type) {
            resultMap.putInt("errCode", -1);
            resultMap.putString("errMsg", "未知的事件类型");
        } else if (1 == type) {
            // This cast requires the module's activity to be MainActivity.
            MainActivity maintEntity = (MainActivity) mActivity;
            maintEntity.setWindowBackground();
            setJsLoadComplete(true);
            //事件监听者更新
            if (null != mJSLoadListener)
                mJSLoadListener.onJSLoaded();

            SplashScreen.hide(mActivity);
            resultMap.putInt("errCode", 0);
            resultMap.putString("errMsg", "成功");
        } else {
            resultMap.putInt("errCode", -1);
            resultMap.putString("errMsg", "未支持的事件类型");
        }
        callback.invoke(resultMap);
    }

    /**
     * Type codes that JS passes to checkAccessPermission. The answers use status 3 for granted, 1
     * for not granted and 6 for types that are not supported.
     */
    final private int check_type_SYS_PERMISSION = 0;//0.网络
    final private int check_type_PLATFORM_NOTI_PERMISSION = 7;//7.检查通知权限
    final private int check_type_LOCATION = 1;//定位
    final private int check_type_ADDRESS = 2;//通讯录
    final private int check_type_CAMERA = 3;//摄像头
    final private int check_type_FILE = 4;//文件源
    final private int check_type_BLUE_TOOTH = 5;//蓝牙
    final private int check_type_MICROPHONE = 6;//麦克风
    final private int check_type_PLATFORM_PUSH_SERVICE_INIT = 8;//8.检查平台push是否初始化
    final private int check_type_PLATFORM_INSTALL_APP = 9;//检查平台是否初始化安装应用的能力

    @ReactMethod
    public void checkAccessPermission(int type, ReadableMap map, Callback callback) {
        checkAccessPermissionCallback = callback;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The rationale is created once and reused. callPhone and getCurrentConnectedWifi use
            // it too.
            if (mRationale == null)
                mRationale = new DefaultRationale();

            switch (type) {
                case check_type_PLATFORM_NOTI_PERMISSION: //7.检查通知权限
                    boolean isNotificationEnabled = true;
                    try {
                        // If the compat check throws, notifications are reported as disabled
                        // (status 1).
                        isNotificationEnabled = NotificationManagerCompat.from(mReactContext).areNotificationsEnabled();
                    } catch (Exception e) {
                        e.printStackTrace();
                        isNotificationEnabled = false;
                    }
                    WritableMap resultMap = Arguments.createMap();
                    resultMap.putInt("errCode", 0);
                    if (isNotificationEnabled) {
                        resultMap.putInt("status", 3);
                        resultMap.putString("errMsg", "已授权，可使用");
                    } else {
                        resultMap.putInt("status", 1);
                        resultMap.putString("errMsg", "未授权，不可用");
                    }
                    checkAccessPermissionCallback.invoke(resultMap);
                    break;
                // Push initialisation is always reported as available; nothing is actually
                // checked.
                case check_type_PLATFORM_PUSH_SERVICE_INIT: //8.检查平台push是否初始化
                    resultMap = Arguments.createMap();
                    resultMap.putInt("errCode", 0);
                    resultMap.putInt("status", 3);
                    resultMap.putString("errMsg", "已授权，可使用");
                    checkAccessPermissionCallback.invoke(resultMap);
                    break;
                // Reports whether this app may install packages, using the same check that
                // updateApp and installUpdatePkg use.
                case check_type_PLATFORM_INSTALL_APP: //9.检查平台是否初始化安装应用的能力
                    boolean haveInstallPermission = PermissionPageUtils.haveInstallPermission(mActivity);
                    resultMap = Arguments.createMap();
                    resultMap.putInt("errCode", 0);
                    if (haveInstallPermission) {
                        resultMap.putInt("status", 3);
                        resultMap.putString("errMsg", "已授权，可使用");
                    } else {
                        resultMap.putInt("status", 1);
                        resultMap.putString("errMsg", "未授权，不可用");
                    }
                    checkAccessPermissionCallback.invoke(resultMap);
                    break;
                // Each runtime type asks for a permission or a permission group. The callback is
                // answered only when AndPermission runs the grant or deny action.
                case check_type_SYS_PERMISSION://0.网络
                    requestPermission(Manifest.permission.INTERNET);
                    break;
                case check_type_LOCATION://1定位
                    requestPermission(Permission.Group.LOCATION);
                    break;
                case check_type_CAMERA://3摄像头
                    requestPermission(Permission.Group.CAMERA);
                    break;
                case check_type_ADDRESS://2通讯录
                    requestPermission(Permission.Group.CONTACTS);
                    break;
                case check_type_BLUE_TOOTH://5.蓝牙
                    requestPermission(Manifest.permission.BLUETOOTH);
                    break;
                case check_type_FILE://4文件源
                    requestPermission(Permission.Group.STORAGE);
                    break;
                case check_type_MICROPHONE://6麦克风
                    requestPermission(Permission.Group.MICROPHONE);
                    break;
                // Types that are not supported answer status 6 with errCode 0, so JS can tell
                // "unsupported" apart from "denied".
                default:
                    resultMap = Arguments.createMap();
                    resultMap.putInt("errCode", 0);
                    resultMap.putInt("status", 6);
                    resultMap.putString("errMsg", "不支持检查该权限");
                    checkAccessPermissionCallback.invoke(resultMap);
                    return;
            }
        } else {
            // Pre-6.0 path. It fills one map, sets status from a single checkPermission per type,
            // and invokes the callback once after the switch.
            PackageManager pm = mReactContext.getPackageManager();
            WritableMap resultMap = Arguments.createMap();
            resultMap.putInt("errCode", 0);
            resultMap.putString("errMsg", "");
            switch (type) {
                case check_type_PLATFORM_INSTALL_APP: //9.检查平台是否初始化安装应用的能力
                case check_type_PLATFORM_PUSH_SERVICE_INIT: //8.检查平台push是否初始化
                case check_type_PLATFORM_NOTI_PERMISSION: //7.检查通知权限
                    resultMap.putInt("status", 3);
                    resultMap.putString("errMsg", "已授权，可使用");
                    break;
                case check_type_SYS_PERMISSION://0.网络
                    int permission_status = pm.checkPermission(Manifest.permission.INTERNET, mReactContext.getPackageName());
                    if (permission_status == PackageManager.PERMISSION_GRANTED) {
                        resultMap.putInt("status", 3);
                        resultMap.putString("errMsg", "已授权，可使用");
                    } else {
                        resultMap.putInt("status", 1);
                        resultMap.putString("errMsg", "未授权");
                    }
                    break;
                case check_type_MICROPHONE://6麦克风
                    permission_status = pm.checkPermission(Manifest.permission.RECORD_AUDIO, mReactContext.getPackageName());
                    if (permission_status == PackageManager.PERMISSION_GRANTED) {
                        resultMap.putInt("status", 3);
                        resultMap.putString("errMsg", "已授权，可使用");
                    } else {
                        resultMap.putInt("status", 1);
                        resultMap.putString("errMsg", "未授权");
                    }
                    break;
                // Bluetooth counts as granted if either BLUETOOTH or BLUETOOTH_ADMIN is granted.
                case check_type_BLUE_TOOTH://5.蓝牙
                    boolean isHavePermission = false;
                    permission_status = pm.checkPermission(Manifest.permission.BLUETOOTH, mReactContext.getPackageName());
                    if (permission_status == PackageManager.PERMISSION_GRANTED) {
                        isHavePermission = true;
                    } else {
                        permission_status = pm.checkPermission(Manifest.permission.BLUETOOTH_ADMIN, mReactContext.getPackageName());
                        if (permission_status == PackageManager.PERMISSION_GRANTED) {
                            isHavePermission = true;
                        }
                    }
                    if (isHavePermission) {
                        resultMap.putInt("status", 3);
                        resultMap.putString("errMsg", "已授权，可使用");
                    } else {
                        resultMap.putInt("status", 1);
                        resultMap.putString("errMsg", "未授权");
                    }
                    break;
                case check_type_FILE://4文件源
                    permission_status = pm.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, mReactContext.getPackageName());
                    if (permission_status == PackageManager.PERMISSION_GRANTED) {
                        resultMap.putInt("status", 3);
                        resultMap.putString("errMsg", "已授权，可使用");
                    } else {
                        resultMap.putInt("status", 1);
                        resultMap.putString("errMsg", "未授权");
                    }
                    break;
                case check_type_ADDRESS://2通讯录
                    permission_status = pm.checkPermission(Manifest.permission.READ_CONTACTS, mReactContext.getPackageName());
                    if (permission_status == PackageManager.PERMISSION_GRANTED) {
                        resultMap.putInt("status", 3);
                        resultMap.putString("errMsg", "已授权，可使用");
                    } else {
                        resultMap.putInt("status", 1);
                        resultMap.putString("errMsg", "未授权");
                    }
                    break;
                case check_type_CAMERA://3摄像头
                    permission_status = pm.checkPermission(Manifest.permission.CAMERA, mReactContext.getPackageName());
                    if (permission_status == PackageManager.PERMISSION_GRANTED) {
                        resultMap.putInt("status", 3);
                        resultMap.putString("errMsg", "已授权，可使用");
                    } else {
                        resultMap.putInt("status", 1);
                        resultMap.putString("errMsg", "未授权");
                    }
                    break;
                // Location counts as granted if either coarse or fine location is granted.
                case check_type_LOCATION://1定位
                    boolean hasLocationPermission = false;
                    int permission_status2 = pm.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, mReactContext.getPackageName());
                    if (permission_status2 == PackageManager.PERMISSION_GRANTED)
                        hasLocationPermission = true;
                    int permission_status3 = pm.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, mReactContext.getPackageName());
                    if (permission_status3 == PackageManager.PERMISSION_GRANTED)
                        hasLocationPermission = true;
                    if (hasLocationPermission) {
                        resultMap.putInt("status", 3);
                        resultMap.putString("errMsg", "已授权，可使用");
                    } else {
                        resultMap.putInt("status", 1);
                        resultMap.putString("errMsg", "未授权");
                    }
                    break;
                default:
                    resultMap.putInt("status", 6);
                    resultMap.putString("errMsg", "不支持检查该权限");
                    break;
            }
            checkAccessPermissionCallback.invoke(resultMap);
        }
    }

    /**
     * Asks for the given permissions and reports status 3 when granted or 1 when denied, both with
     * errCode 0. It reads checkAccessPermissionCallback when the action runs, so a newer
     * checkAccessPermission call receives the answer. Each action clears the field after invoking
     * it, so any later action only logs.
     */
    private void requestPermission(String... permissions) {
        AndPermission.with(mActivity)
                .permission(permissions)
                .rationale(mRationale)
                .onGranted(new Action() {
                    @Override
                    public void onAction(List<String> permissions) {
                        if (null != checkAccessPermissionCallback) {
                            WritableMap resultMap = Arguments.createMap();
                            resultMap.putInt("errCode", 0);
                            resultMap.putInt("status", 3);
                            resultMap.putString("errMsg", "已授权，可使用");
                            checkAccessPermissionCallback.invoke(resultMap);
                            checkAccessPermissionCallback = null;
                        } else
                            Log.e(LOGTAG, "未指定回调函数或者该回调函数已经使用过，不能再使用");
                    }
                })
                .onDenied(new Action() {
                    @Override
                    public void onAction(List<String> permissions) {
                        if (null != checkAccessPermissionCallback) {
                            WritableMap resultMap = Arguments.createMap();
                            resultMap.putInt("errCode", 0);
                            resultMap.putInt("status", 1);
                            resultMap.putString("errMsg", "未授权");
                            checkAccessPermissionCallback.invoke(resultMap);
                            checkAccessPermissionCallback = null;
                        } else
                            Log.e(LOGTAG, "未指定回调函数或者该回调函数已经使用过，不能再使用");
                    }
                })
                .start();
    }

    @ReactMethod
    public void openGpsSettings(ReadableMap map, Callback callback) {
        LocationUtils.openGpsSettings(mReactContext);
        OpenGpsSettingsCallback = callback;
    }

    @ReactMethod
    public void getUniqueIdentifier(ReadableMap map, Callback callback) throws FileNotFoundException {
        String uniqueIdentifier = DeviceUtils.getUniqueID(mActivity);
        if (null == uniqueIdentifier)
            uniqueIdentifier = "";

        WritableMap resultMap = Arguments.createMap();
        resultMap.putInt("errCode", 0);
        resultMap.putString("errMsg", "成功");
        resultMap.putString("uniqueIdentifier", uniqueIdentifier);
        callback.invoke(resultMap);
    }

    @ReactMethod
    public void getDeviceIndentifier(ReadableMap map, Callback callback) {
        String manufacturer = Build.MANUFACTURER;
        String phoneModel = Build.MODEL;
        String product = Build.PRODUCT;
        String specificModel = Build.MODEL;
        if (phoneModel.equals("ALP-AL00"))
            specificModel = "Huawei Mate 10";

        WritableMap resultMap = Arguments.createMap();
        resultMap.putInt("errCode", 0);
        resultMap.putString("errMsg", "成功");
        resultMap.putString("phoneType", "Android");
        resultMap.putString("manufacturer", manufacturer);
        resultMap.putString("phoneName", specificModel);
        resultMap.putString("phoneModel", phoneModel);
        resultMap.putString("PRODUCT", product);
        resultMap.putString("DEVICE", Build.DEVICE);
        resultMap.putString("HARDWARE", Build.HARDWARE);
        callback.invoke(resultMap);
    }

    @ReactMethod
    public void getCurrentConnectedWifi(ReadableMap map, Callback callback) {
        boolean wifiConnected = NetworkUtils.isWifiConnected(mActivity);
        if (!wifiConnected) {
            WritableMap resultMap = Arguments.createMap();
            resultMap.putInt("PermissionStatus", 3);//3有权限，可使用定位权限(使用时)
            resultMap.putInt("errCode", -2);
            resultMap.putString("errMsg", "当前未连接有效WIFI或已关闭WIFI");
            callback.invoke(resultMap);
            return;
        }

        getCurrentConnectedWifiCallback = callback;
        // Every answer goes through the field, so a null callback ends the call before the
        // permission prompt.
        if (null == getCurrentConnectedWifiCallback)
            return;

        final String[] permissions = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION
        };
        AndPermission.with(mActivity)
                .permission(permissions)
                .rationale(mRationale)
                .onGranted(new Action() {
                    @Override
                    public void onAction(List<String> permissions) {
                        WritableMap resultMap = Arguments.createMap();
                        resultMap.putInt("PermissionStatus", 3);//3有权限，可使用定位权限(使用时)

                        try {
                            WifiInfo wifiInfo = null;
                            String bssid = "";
                            int frequency = 0;
                            boolean is24GHz = false, is5GHz = false;
                            String wifiName = "";
                            if (null != getCurrentConnectedWifiCallback) {
                                //Android 8.1
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                    ConnectivityManager connManager = (ConnectivityManager) (mReactContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE));
                                    NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

                                    if (networkInfo != null && networkInfo.isConnected()) {
                                        String extraInfo = networkInfo.getExtraInfo();//wifi名
                                        if (extraInfo != null) {
                                            wifiName = extraInfo.replace("\"", "");
                                            WifiManager wifiManager = (WifiManager) (mReactContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
                                            WifiInfo wifiInfoTemp = wifiManager.getConnectionInfo();
                                            bssid = wifiInfoTemp.getBSSID();
                                            frequency = wifiInfoTemp.getFrequency();
                                            // The band is chosen from the frequency in MHz.
                                            // Example: 2437 gives is24GHz; 5180 gives is5GHz; 0 or
                                            // any value outside both ranges leaves both flags
                                            // false.
                                            is24GHz = frequency > 2400 && frequency < 2500;
                                            is5GHz = frequency > 4900 && frequency < 5900;
                                            if (wifiName.startsWith("\""))
                                                wifiName = wifiName.substring(1);
                                            if (wifiName.endsWith("\""))
                                                wifiName = wifiName.substring(0, wifiName.length() - 1);
                                            resultMap.putInt("errCode", 0);
                                            resultMap.putString("errMsg", "成功");
                                            resultMap.putString("ssid", wifiName);
                                            resultMap.putString("bssid", bssid);
                                            resultMap.putInt("frequency", frequency);
                                            resultMap.putBoolean("is24GHz", is24GHz);
                                            resultMap.putBoolean("is5GHz", is5GHz);
                                        } else {
                                            resultMap.putInt("errCode", -4);
                                            resultMap.putString("errMsg", "getExtraInfo Failed");
                                        }
                                    } else {
                                        resultMap.putInt("errCode", -3);
                                        resultMap.putString("errMsg", "wifi is not connected");
                                    }
                                }
                                //其他版本
                                else {
                                    // Every other API level reads the SSID from
                                    // WifiManager.getConnectionInfo. A missing WifiManager answers
                                    // -3 and returns right away.
                                    WifiManager wifiManager = (WifiManager) (mReactContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
                                    if (null != wifiManager) {
                                        wifiInfo = wifiManager.getConnectionInfo();
                                    } else {
                                        resultMap.putInt("errCode", -3);
                                        resultMap.putString("errMsg", "获取wifi失败");
                                        getCurrentConnectedWifiCallback.invoke(resultMap);
                                        getCurrentConnectedWifiCallback = null;
                                        return;
                                    }
                                    if (null != wifiInfo) {
                                        wifiName = wifiInfo.getSSID();
                                        bssid = wifiInfo.getBSSID();
                                        frequency = wifiInfo.getFrequency();
                                        is24GHz = frequency > 2400 && frequency < 2500;
                                        is5GHz = frequency > 4900 && frequency < 5900;
                                        // getSSID wraps a UTF‑8 name in double quotes. Only one
                                        // leading and one trailing quote are removed, e.g.
                                        // "\"home\"" becomes "home".
                                        if (wifiName.startsWith("\""))
                                            wifiName = wifiName.substring(1);
                                        if (wifiName.endsWith("\""))
                                            wifiName = wifiName.substring(0, wifiName.length() - 1);

                                        resultMap.putInt("errCode", 0);
                                        resultMap.putString("errMsg", "成功");
                                        resultMap.putString("ssid", wifiName);
                                        resultMap.putString("bssid", bssid);
                                        resultMap.putInt("frequency", frequency);
                                        resultMap.putBoolean("is24GHz", is24GHz);
                                        resultMap.putBoolean("is5GHz", is5GHz);
                                    } else {
                                        resultMap.putInt("errCode", -4);
                                        resultMap.putString("errMsg", "获取wifi配置信息失败");
                                    }
                                }

                                // Both platform branches fall through to this single invoke, which
                                // also clears the callback.
                                getCurrentConnectedWifiCallback.invoke(resultMap);
                                getCurrentConnectedWifiCallback = null;
                            } else {
                                Log.e(LOGTAG, "未指定回调函数或者该回调函数已经使用过，不能再使用");
                            }
                        } catch (Exception e) {
                            resultMap.putInt("errCode", -5);
                            resultMap.putString("errMsg", "Exception." + e.toString());
                            if (null != getCurrentConnectedWifiCallback) {
                                getCurrentConnectedWifiCallback.invoke(resultMap);
                                getCurrentConnectedWifiCallback = null;
                            } else {
                                Log.e(LOGTAG, e.toString());
                            }
                        }
                    }

                }).onDenied(new Action() {
            @Override
            public void onAction(List<String> permissions) {
                if (null != getCurrentConnectedWifiCallback) {
                    WritableMap resultMap = Arguments.createMap();
                    resultMap.putInt("errCode", -6);
                    resultMap.putInt("PermissionStatus", 1);//1未授权，不可用
                    resultMap.putString("errMsg", "未授权地理位置信息或WIFI不可用，无法获取当前wifi信息");
                    getCurrentConnectedWifiCallback.invoke(resultMap);
                    getCurrentConnectedWifiCallback = null;
                } else
                    Log.e(LOGTAG, "未指定回调函数或者该回调函数已经使用过，不能再使用");
            }
        })
                .start();
    }

    @ReactMethod
    public void getCheckSum(ReadableMap map, Callback callback) {
        WritableMap resultMap = Arguments.createMap();
        resultMap.putInt("errCode", 0);
        resultMap.putString("errMsg", "成功");
        resultMap.putString("checkSum", "K76anpwq23");
        callback.invoke(resultMap);
    }

    @ReactMethod
    public void getPlatformId(ReadableMap map, Callback callback) {
        String CodePushDeploymentKey = AppDataUtils.getInstance().getRNCodePushDeploymentKey();
        WritableMap resultMap = Arguments.createMap();
        resultMap.putInt("errCode", 0);
        resultMap.putString("errMsg", "成功");
        resultMap.putString("platformId", AppDataUtils.getInstance().getAppId());
        resultMap.putString("codePushDeploymentKey", CodePushDeploymentKey);
        resultMap.putString("CodePushDeploymentKey", CodePushDeploymentKey);
        callback.invoke(resultMap);
    }

    @ReactMethod
    public void moveAppToBackground(ReadableMap map, Callback callback) {
        boolean result = mActivity.moveTaskToBack(false);//后台运行而不是 finish
        if (null != callback) {
            WritableMap resultMap = Arguments.createMap();
            if (result) {
                resultMap.putInt("errCode", 0);
                resultMap.putString("errMsg", "成功");
            } else {
                resultMap.putInt("errCode", -1);
                resultMap.putString("errMsg", "失败");
            }
            resultMap.putBoolean("result", result);
            callback.invoke(resultMap);
        } else {
            Log.e(LOGTAG, "callback function is NULL.");
        }
    }

    @ReactMethod
    public void exitApp(ReadableMap map, Callback callback) {
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);

        System.exit(0);
    }

    @ReactMethod
    public void isIOSJailBreak(ReadableMap map, Callback callback) {
        WritableMap resultMap = Arguments.createMap();
        resultMap.putInt("errCode", -1);
        resultMap.putString("errMsg", "越狱检测只针对iOS系统有效");
        resultMap.putBoolean("isJailBreak", false);
        callback.invoke(resultMap);
    }

    @ReactMethod
    public void isNeedUpdateJS(ReadableMap map, Callback callback) {
        long serverVer = AppDataUtils.getInstance().getServerJsVer();
        long localVer = AppDataUtils.getInstance().getLocalCodePushJsVer();

        WritableMap resultMap = Arguments.createMap();
        resultMap.putInt("errCode", 0);
        String themeColor = AppDataUtils.getInstance().getMetaDataStringFromAppication("AppTheme");
        // A leading "A" is removed from the metadata value before it is used, so "A" followed by a
        // colour becomes just that colour.
        if (themeColor.startsWith("A")) {
            Log.e(LOGTAG, "themeColor 去掉冗余");
            themeColor = themeColor.substring(1);
        }

        String themeDeepColor = AppDataUtils.getInstance().getMetaDataStringFromAppication("AppThemeDeep");
        if (themeDeepColor.startsWith("A")) {
            Log.e(LOGTAG, "themeDeepColor 去掉冗余");
            themeDeepColor = themeDeepColor.substring(1);
        }
        String themeReserveColor = AppDataUtils.getInstance().getMetaDataStringFromAppication("AppThemeReserve");
        if (themeReserveColor.startsWith("A")) {
            Log.e(LOGTAG, "themeReserveColor 去掉冗余");
            themeReserveColor = themeReserveColor.substring(1);
        }

        try {
            MainApplication application = (MainApplication) (mActivity.getApplicationContext());
            String themeColor2 = "";
            if (null != application.updateAppInfo) {
                // A server colour replaces the metadata colour only if it is 7 characters long
                // after a "#" has been added in front when missing. Example: "336699" becomes
                // "#336699" and is accepted; "#FFF" and "#AA336699" are rejected.
                if (!application.updateAppInfo.isNull("themeColor")) {
                    themeColor2 = application.updateAppInfo.getString("themeColor");
                    if (!themeColor2.startsWith("#"))
                        themeColor2 = "#" + themeColor2;
                    if (themeColor2.length() == 7)
                        themeColor = themeColor2;
                }

                if (!application.updateAppInfo.isNull("themeDeepColor")) {
                    themeColor2 = application.updateAppInfo.getString("themeDeepColor");
                    if (!themeColor2.startsWith("#"))
                        themeColor2 = "#" + themeColor2;
                    if (themeColor2.length() == 7)
                        themeDeepColor = themeColor2;
                }

                if (!application.updateAppInfo.isNull("themeReserveColor")) {
                    themeColor2 = application.updateAppInfo.getString("themeReserveColor");
                    if (!themeColor2.startsWith("#"))
                        themeColor2 = "#" + themeColor2;
                    if (themeColor2.length() == 7)
                        themeReserveColor = themeColor2;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        resultMap.putString("themeColor", themeColor);
        resultMap.putString("themeDeepColor", themeDeepColor);
        resultMap.putString("themeReserveColor", themeReserveColor);

        //服务端返回0
        if (0 == serverVer) {
            resultMap.putString("errMsg", "从服务端获取JS版本信息失败或为0");
            resultMap.putBoolean("isNeedUpdate", true);
            resultMap.putInt("serverJSVer", 0);
            resultMap.putInt("localCodePushJSVer", (int) localVer);
            callback.invoke(resultMap);
            return;
        }

        //服务端请求成功
        if (serverVer > localVer) {
            resultMap.putString("errMsg", "成功");
            resultMap.putBoolean("isNeedUpdate", true);
            resultMap.putInt("serverJSVer", (int) serverVer);
            resultMap.putInt("localCodePushJSVer", (int) localVer);
        } else if (serverVer == localVer) {//服务器返回版本号=codepush
            if (0 == serverVer) {
                resultMap.putString("errMsg", "未从服务端获取到JS版本号,本地也未获取到");
                resultMap.putBoolean("isNeedUpdate", true);
            } else {
                resultMap.putString("errMsg", "成功");
                resultMap.putBoolean("isNeedUpdate", false);
            }
        } else { //服务器返回版本号<codepush
            resultMap.putString("errMsg", "ERROR.服务端获取的JS版本号低于本地codePush JS版本号");
            resultMap.putBoolean("isNeedUpdate", true);
            resultMap.putInt("serverJSVer", (int) serverVer);
            resultMap.putInt("localCodePushJSVer", (int) localVer);
        }

        callback.invoke(resultMap);
    }

    @ReactMethod
    public void getAppBaseStatus(ReadableMap map, Callback callback) {
        long serverVer = AppDataUtils.getInstance().getServerJsVer();
        long localVer = AppDataUtils.getInstance().getLocalCodePushJsVer();

        WritableMap resultMap = Arguments.createMap();
        resultMap.putInt("errCode", 0);
        VersionGetBean version = AppDataUtils.getInstance().getVersionGetResult();
        // Without a VersionGetBean, the signature is reported as correct and pushChannel as "".
        // With a bean whose pushChannel is null, the key is left out.
        if (null != version) {
            if (null != version.pushChannel)
                resultMap.putString("pushChannel", AppDataUtils.getInstance().getVersionGetResult().pushChannel);
            resultMap.putBoolean("isAppSignCorrect", version.certDactylogramResult);
        } else {
            resultMap.putBoolean("isAppSignCorrect", true);
            resultMap.putString("pushChannel", "");
        }

        String appCode = AppDataUtils.getInstance().getAppId();
        String codePushDeploymentKey = AppDataUtils.getInstance().getRNCodePushDeploymentKey();
        MainApplication application = (MainApplication) (mActivity.getApplicationContext());
        resultMap.putString("appCode", appCode);
        resultMap.putString("codePushDeploymentKey", codePushDeploymentKey);
        resultMap.putInt("pushType", application.mPushNotificationType);
        resultMap.putBoolean("isSystemEnablePush", NotificationsUtils.isNotificationEnabled(mActivity));
        resultMap.putString("deviceToken", AppDataUtils.getInstance().getDeviceToken());
        String themeColor = AppDataUtils.getInstance().getMetaDataStringFromAppication("AppTheme");
        if (themeColor.startsWith("A")) {
            Log.e(LOGTAG, "themeColor 去掉冗余");
            themeColor = themeColor.substring(1);
        }

        String themeDeepColor = AppDataUtils.getInstance().getMetaDataStringFromAppication("AppThemeDeep");
        if (themeDeepColor.startsWith("A")) {
            Log.e(LOGTAG, "themeDeepColor 去掉冗余");
            themeDeepColor = themeDeepColor.substring(1);
        }
        String themeReserveColor = AppDataUtils.getInstance().getMetaDataStringFromAppication("AppThemeReserve");
        if (themeReserveColor.startsWith("A")) {
            Log.e(LOGTAG, "themeReserveColor 去掉冗余");
            themeReserveColor = themeReserveColor.substring(1);
        }

        try {
            String themeColor2 = "";
            if (null != application.updateAppInfo) {
                if (!application.updateAppInfo.isNull("themeColor")) {
                    themeColor2 = application.updateAppInfo.getString("themeColor");
                    if (!themeColor2.startsWith("#"))
                        themeColor2 = "#" + themeColor2;
                    if (themeColor2.length() == 7)
                        themeColor = themeColor2;
                }

                if (!application.updateAppInfo.isNull("themeDeepColor")) {
                    themeColor2 = application.updateAppInfo.getString("themeDeepColor");
                    if (!themeColor2.startsWith("#"))
                        themeColor2 = "#" + themeColor2;
                    if (themeColor2.length() == 7)
                        themeDeepColor = themeColor2;
                }

                if (!application.updateAppInfo.isNull("themeReserveColor")) {
                    themeColor2 = application.updateAppInfo.getString("themeReserveColor");
                    if (!themeColor2.startsWith("#"))
                        themeColor2 = "#" + themeColor2;
                    if (themeColor2.length() == 7)
                        themeReserveColor = themeColor2;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        resultMap.putString("themeColor", themeColor);
        resultMap.putString("themeDeepColor", themeDeepColor);
        resultMap.putString("themeReserveColor", themeReserveColor);

        //服务端返回0
        if (0 == serverVer) {
            resultMap.putString("errMsg", "从服务端获取JS版本信息失败或为0");
            resultMap.putBoolean("isNeedUpdate", true);
            resultMap.putInt("serverJSVer", 0);
            resultMap.putInt("localCodePushJSVer", (int) localVer);
            callback.invoke(resultMap);
            return;
        }

        //服务端请求成功
        if (serverVer > localVer) {
            resultMap.putString("errMsg", "成功");
            resultMap.putBoolean("isNeedUpdate", true);
            resultMap.putInt("serverJSVer", (int) serverVer);
            resultMap.putInt("localCodePushJSVer", (int) localVer);
        } else if (serverVer == localVer) {//服务器返回版本号=codepush
            if (0 == serverVer) {
                resultMap.putString("errMsg", "未从服务端获取到JS版本号,本地也未获取到");
                resultMap.putBoolean("isNeedUpdate", true);
            } else {
                resultMap.putString("errMsg", "成功");
                resultMap.putBoolean("isNeedUpdate", false);
            }
        } else { //服务器返回版本号<codepush
            resultMap.putString("errMsg", "ERROR.服务端获取的JS版本号低于本地codePush JS版本号");
            resultMap.putBoolean("isNeedUpdate", true);
            resultMap.putInt("serverJSVer", (int) serverVer);
            resultMap.putInt("localCodePushJSVer", (int) localVer);
        }

        callback.invoke(resultMap);
    }

    @ReactMethod
    public void installUpdatePkg(String path, ReadableMap map, Callback callback) {
        if (null == path || path.length() == 0) {
            WritableMap resultMap = Arguments.createMap();
            resultMap.putInt("errCode", 1);
            resultMap.putString("errMsg", "安装包路径为空");
            callback.invoke(resultMap);
            return;
        }

        if (FileUtils.isDir(path)) {
            WritableMap resultMap = Arguments.createMap();
            resultMap.putInt("errCode", 2);
            resultMap.putString("errMsg", "安装包路径为目录");
            callback.invoke(resultMap);
            return;
        }

        if (!FileUtils.isFile(path)) {
            WritableMap resultMap = Arguments.createMap();
            resultMap.putInt("errCode", 3);
            resultMap.putString("errMsg", "路径文件不存在");
            callback.invoke(resultMap);
            return;
        }

        //升级包需要安装权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean haveInstallPermission = PermissionPageUtils.haveInstallPermission(mActivity);
            if (!haveInstallPermission) {
                PermissionPageUtils.startInstallPermissionSettingActivity(mActivity);
                WritableMap resultMap = Arguments.createMap();
                resultMap.putInt("errCode", -4);
                resultMap.putString("errMsg", "暂无安装应用权限");
                resultMap.putString("errMsgExt", "暂无安装应用权限，已向用户申请，可稍后再次发起该操作");
                callback.invoke(resultMap);
                return;
            }
        }

        boolean result = false;
        try {
            result = UpdateAppUtils.installPackage(mActivity, path);
        } catch (Exception e) {
            android.util.Log.e(LOGTAG, "path=" + path);
            e.printStackTrace();
            WritableMap resultMap = Arguments.createMap();
            resultMap.putInt("errCode", 4);
            resultMap.putString("errMsg", "安装失败;" + e.toString());
            callback.invoke(resultMap);
            return;
        }

        WritableMap resultMap = Arguments.createMap();
        if (result) {
            resultMap.putInt("errCode", 0);
            resultMap.putString("errMsg", "启动安装成功");
        } else {
            resultMap.putInt("errCode", -1);
            resultMap.putString("errMsg", "安装失败");
        }
        callback.invoke(resultMap);
    }

    @ReactMethod
    public void downloadUpdatePkg(String url, String savePath, String fileName, final Boolean isAutoInstall, final Boolean isShowNoti, ReadableMap map, Callback callback) {
        // The status becomes 1 only inside onServiceConnected. This guard therefore applies from
        // the moment the service connects until a broadcast ends the download.
        if (mDownLoadStauts == 1) {
            WritableMap resultMap = Arguments.createMap();
            resultMap.putInt("errCode", 3);
            resultMap.putString("errMsg", "上次下载更新任务尚未完成");
            callback.invoke(resultMap);
            return;
        }

        mDownloadUpdateUrl = url;
        // An empty URL falls back to "downLoadUrl" in the server's updateAppInfo. If it is still
        // empty the answer is 1; if reading it throws the answer is 2.
        if (null == url || url.length() == 0) {
            //使用配置文件中的url
            try {
                MainApplication application = (MainApplication) (mActivity.getApplicationContext());
                if (null != application && null != application.updateAppInfo)
                    mDownloadUpdateUrl = application.updateAppInfo.getString("downLoadUrl");
                if (null == mDownloadUpdateUrl || mDownloadUpdateUrl.length() == 0) {
                    WritableMap resultMap = Arguments.createMap();
                    resultMap.putInt("errCode", 1);
                    resultMap.putString("errMsg", "未指定升级地址或地址无效，且解析从服务端获取的升级信息失败");
                    callback.invoke(resultMap);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                WritableMap resultMap = Arguments.createMap();
                resultMap.putInt("errCode", 2);
                resultMap.putString("errMsg", "未指定升级地址或地址无效，且解析从服务端获取的升级信息发生异常;" + e.toString());
                callback.invoke(resultMap);
                return;
            }
        }

        //自动安装需要安装权限
        if (isAutoInstall && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean haveInstallPermission = PermissionPageUtils.haveInstallPermission(mActivity);
            if (!haveInstallPermission) {
                PermissionPageUtils.startInstallPermissionSettingActivity(mActivity);
                WritableMap resultMap = Arguments.createMap();
                resultMap.putInt("errCode", -4);
                resultMap.putString("errMsg", "暂无安装应用权限");
                resultMap.putString("errMsgExt", "暂无安装应用权限，已向用户申请，可稍后再次发起该操作");
                callback.invoke(resultMap);
                return;
            }
        }

        if (null != savePath && savePath.length() != 0) {
            mDownloadUpdateSavePath = savePath;
        } else {
            mDownloadUpdateSavePath = mActivity.getExternalCacheDir().toString();
        }

        // The default file name is used unless one is given. A given name gets a leading "/", e.g.
        // "app.apk" becomes "/app.apk".
        mDownloadUpdateFileName = AppDataUtils.getInstance().updateDownloadFileName;
        if (null != fileName && fileName.length() != 0) {
            mDownloadUpdateFileName = fileName;
            if (!mDownloadUpdateFileName.startsWith("/"))
                mDownloadUpdateFileName = "/" + mDownloadUpdateFileName;
        }

        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // When the service drops, the receiver is unregistered and the connection unbound,
                // so no more progress reaches JS.
                android.util.Log.e(LOGTAG, "NativeDownLoadService onServiceDisconnected!!!");
                unregisterMessageReceiver();
                mActivity.unbindService(mServiceConnection);
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mDownloadBinder = (NativeDownLoadService.DownloadBinder) service;
                android.util.Log.d(LOGTAG, "NativeDownLoadService onServiceConnected!!!");
                mDownloadBinder.setDownloadParas(mDownloadUpdateUrl, mDownloadUpdateSavePath, mDownloadUpdateFileName, isAutoInstall, isShowNoti);
                mDownLoadStauts = 1;//下载中

                AppDataUtils.getInstance().setDownLoadApkVersion("");
                AppDataUtils.getInstance().saveString("downloadUpdateSavePath", "");
                AppDataUtils.getInstance().saveString("downloadUpdateFileName", "");
                mDownloadBinder.start();
            }
        };

        mMessageReceiver = new BroadcastReceiver() {
            // Each broadcast is passed to the single-thread executor, so status changes are
            // handled in the order they arrived, off the main thread.
            @Override
            public void onReceive(final Context context, final Intent intent) {
                android.util.Log.d(LOGTAG, "BroadcastReceiver onReceive!!!");
                mDownloadStatusThread.execute(new Runnable() {
                    @Override
                    public void run() {
                        // A missing extra gives -1. A status of -1 ends up in the final else
                        // branch and is reported as error 3.
                        int downloadStatus = intent.getIntExtra("DownLoadStatus", -1);
                        int progress = intent.getIntExtra("DownLoadProgress", -1);
                        android.util.Log.d(LOGTAG, "download status:" + downloadStatus + " prgress:" + progress);
                        // Broadcasts are ignored while the status is 0, which is before
                        // onServiceConnected and after a successful finish. Late broadcasts after
                        // a success are therefore only logged.
                        if (0 != mDownLoadStauts) {
                            mDownLoadStauts = downloadStatus;
                            android.util.Log.d(LOGTAG, "status = " + mDownLoadStauts + ",progress=" + progress);
                            WritableMap resultMap = Arguments.createMap();

                            resultMap.putString("savedPath", mDownloadUpdateSavePath);
                            resultMap.putString("url", mDownloadUpdateUrl);
                            resultMap.putString("fileName", mDownloadUpdateFileName);

                            if (mDownLoadStauts == 1) { //正在下载
                                // A progress value above 100 is reported as 100, and the receiver
                                // and service connection are released.
                                if (progress > 100) {
                                    android.util.Log.e(LOGTAG, "download progerss:" + progress + "error need to be reset.");
                                    progress = 100;
                                    unregisterMessageReceiver();
                                    mActivity.unbindService(mServiceConnection);
                                }
                            } else if (mDownLoadStauts == 2) { //下载取消
                                unregisterMessageReceiver();
                                mActivity.unbindService(mServiceConnection);
                            } else if (mDownLoadStauts == 0) { //下载成功
                                progress = 100;
                                unregisterMessageReceiver();
                                // If unbinding throws, the handler returns without emitting any
                                // event for this broadcast.
                                try {
                                    mActivity.unbindService(mServiceConnection);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return;
                                }

                                String localUpdateMd5 = AppDataUtils.getInstance().getUpdateApkMd5();
                                if (null != localUpdateMd5 && localUpdateMd5.length() != 0) {
                                    // Example: "/x/cache" + "/" + "/app.apk" gives
                                    // "/x/cache//app.apk", and the replace turns it into
                                    // "/x/cache/app.apk". The version lookup below joins the parts
                                    // without a separator, relying on the leading "/" in the file
                                    // name.
                                    String apkPath = mDownloadUpdateSavePath + "/" + mDownloadUpdateFileName;
                                    apkPath = apkPath.replace("//", "/");
                                    String calucMd5 = FileUtils.getFileMD5ToString(apkPath);
                                    // Both values are upper-cased, so "ab12…" and "AB12…" count as
                                    // equal.
                                    String apkMd5 = localUpdateMd5.toUpperCase();
                                    if (null != calucMd5) {
                                        String downloadApkMd5 = calucMd5.toUpperCase();
                                        //与服务端MD5匹配，否则报错，设置非0状态
                                        if (downloadApkMd5.equals(apkMd5)) {
                                            resultMap.putString("savedPath", mDownloadUpdateSavePath);
                                            resultMap.putString("md5", downloadApkMd5);
                                            try {
                                                PackageManager pm = mActivity.getPackageManager();
                                                PackageInfo info = pm.getPackageArchiveInfo(mDownloadUpdateSavePath + mDownloadUpdateFileName, PackageManager.GET_ACTIVITIES);
                                                // getPackageArchiveInfo returns null for an
                                                // unreadable APK. Reading versionName then throws,
                                                // and the catch returns without saving anything or
                                                // emitting an event.
                                                String downloadApkPkgNativeVersion = info.versionName;
                                                AppDataUtils.getInstance().setDownLoadApkVersion(downloadApkPkgNativeVersion);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                return;
                                            }
                                            AppDataUtils.getInstance().saveString("downloadUpdateSavePath", mDownloadUpdateSavePath);
                                            AppDataUtils.getInstance().saveString("downloadUpdateFileName", mDownloadUpdateFileName);
                                        } else {
                                            mDownLoadStauts = 3;//安装包出错了
                                            android.util.Log.e(LOGTAG, "下载文件的md5:" + downloadApkMd5 + "与从服务端获取的md5:" + apkMd5 + "值不一致");
                                        }
                                    } else {
                                        mDownLoadStauts = 3;//安装包出错了
                                        android.util.Log.e(LOGTAG, "获取下载文件:" + apkPath + " MD5值失败.");
                                    }
                                } else {
                                    resultMap.putString("savedPath", mDownloadUpdateSavePath);
                                    try {
                                        PackageManager pm = mActivity.getPackageManager();
                                        PackageInfo info = pm.getPackageArchiveInfo(mDownloadUpdateSavePath + mDownloadUpdateFileName, PackageManager.GET_ACTIVITIES);
                                        String downloadApkPkgNativeVersion = info.versionName;
                                        AppDataUtils.getInstance().setDownLoadApkVersion(downloadApkPkgNativeVersion);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        android.util.Log.e(LOGTAG, "获取下载的安装包的版本信息失败");
                                        return;
                                    }
                                    AppDataUtils.getInstance().saveString("downloadUpdateSavePath", mDownloadUpdateSavePath);
                                    AppDataUtils.getInstance().saveString("downloadUpdateFileName", mDownloadUpdateFileName);
                                }
                            } else {
                                mDownLoadStauts = 3;//未知错误
                                unregisterMessageReceiver();
                                mActivity.unbindService(mServiceConnection);
                            }

                            // Each handled broadcast produces one event carrying the save path,
                            // URL, file name, progress and the final status. Example: a verified
                            // success sends status 0, progress 100 and md5.
                            resultMap.putInt("progress", progress);
                            resultMap.putInt("status", mDownLoadStauts);
                            sendEvent(mReactContext, "TTUtilityDownloadUpdatePkgEvent", resultMap);
                        } else {
                            android.util.Log.e(LOGTAG, "Received new download status after downloaded. downLoadStauts:" + downloadStatus);
                        }
                    }
                });
            }
        };
        // The receiver is registered before binding so that no broadcast sent after the service
        // starts is missed.
        registerMessageReceiver();//动态注册广播接收器

        Intent intent = new Intent(mReactContext, NativeDownLoadService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. onServiceConnected runs
        // later, so the callback below answers before the download has started.
        mActivity.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        isBindedConnectServer = true;

        WritableMap resultMap = Arguments.createMap();
        resultMap.putInt("errCode", 0);
        resultMap.putString("errMsg", "成功启动下载更新包");
        callback.invoke(resultMap);
    }

    @ReactMethod
    public void showLocalNotification(String title, String alertMsg, String timeInterval,
                                      int secondsToDelay, Boolean enableSound, Boolean enableVibration,
                                      Boolean canPopUp, ReadableMap extraMap, ReadableMap map,
                                      Callback callback) {
        if (null == callback) {
            Log.e(LOGTAG, "callback is null.");
        }

        showLocalNotification(title, alertMsg, timeInterval, secondsToDelay, enableSound, enableVibration, canPopUp, extraMap);
        WritableMap resultMap = Arguments.createMap();
        resultMap.putInt("errCode", 0);
        resultMap.putString("errMsg", "成功");
        if (null != callback)
            callback.invoke(resultMap);
    }

    /**
     * Posts the notification right away. Tapping it reopens this activity with the extras that
     * checkNotifyMsg reads back.
     */
    public void showLocalNotification(String title, String alertMsg, String timeInterval,
                                      int secondsToDelay, Boolean enableSound, Boolean enableVibration,
                                      Boolean canPopUp, ReadableMap extraMap) {
        //固定使用同一个ID，通知栏只保留一个通知
        int notificationId = 1;
        if (null == title || title.length() == 0)
            Log.e(LOGTAG, "title:" + title + " is null or length is 0.");
        if (null == alertMsg || alertMsg.length() == 0)
            Log.e(LOGTAG, "content:" + alertMsg + " is null or length is 0.");

        //标题增加后缀
        title += ".";

        NotificationManager mNotificationManager = (NotificationManager) mReactContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notify;
        // CLEAR_TOP with SINGLE_TOP makes the tap go to an existing instance of this activity
        // instead of putting a new one on top of it.
        Intent toLaunch = new Intent(mReactContext, mActivity.getClass());
        int launchFlags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        toLaunch.addFlags(launchFlags);

        if (null != extraMap) {
            HashMap<String, Object> map = extraMap.toHashMap();
            Bundle notificationExtraUserInfoBundle = new Bundle();
            notificationExtraUserInfoBundle.putSerializable("extraUserInfo", map);
            toLaunch.putExtras(notificationExtraUserInfoBundle);
        }

        // The marker extra is how checkNotifyMsg recognises a tap on a local notification.
        // alertMsg is returned to JS as data.
        toLaunch.putExtra("TT_Notification_Type_Local", "TT_Notification_Type_Local");
        toLaunch.addCategory("local Notification");
        toLaunch.putExtra("alertMsg", alertMsg);
        // With a fixed request code and FLAG_UPDATE_CURRENT, one PendingIntent is reused and its
        // extras are replaced each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(mReactContext, notificationId, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
        // On Android 8.0 and later the channel "1" is created on each call. Creating a channel
        // that already exists does not change the settings it already has. This builder uses only
        // title, text, small icon and content intent, so timeInterval, sound, vibration and the
        // delay have no effect here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = String.valueOf(notificationId);
            String name = "本地通知";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.canBypassDnd();
            mChannel.enableLights(true); //开启呼吸灯
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mChannel.setLightColor(Color.RED); //呼吸灯颜色
            mChannel.canShowBadge();
            mChannel.enableVibration(true);
            mChannel.getAudioAttributes();
            mChannel.getGroup();
            mChannel.setBypassDnd(true);
            mChannel.setVibrationPattern(new long[]{100, 100, 200});
            mChannel.shouldShowLights();
            mNotificationManager.createNotificationChannel(mChannel);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mReactContext).setChannelId(id)
                    .setContentTitle(title).setContentText(alertMsg).setSmallIcon(R.drawable.ic_launcher)
                    .setContentIntent(pendingIntent);
            notify = notificationBuilder.build();
        } else {
            NotificationCompat.Builder builder;
            // Older versions build the notification with ticker, subtext, large icon, priority,
            // defaults and the lock-screen visibility below.
            builder = new NotificationCompat.Builder(mReactContext, null);
            builder.setContentIntent(pendingIntent);

            //标题设置
            if (title != null && title.length() != 0) {
                builder.setTicker(title);//设置通知在status bar上的滚动文字
                builder.setContentTitle(title);
            }
            //内容设置
            if (alertMsg != null) {
                builder.setContentText(alertMsg);
            }
            //子内容设置
            if (timeInterval != null) {
                builder.setSubText(timeInterval);
            }
            //大图标
            Bitmap largeIcon;
            largeIcon = BitmapFactory.decodeResource(mReactContext.getResources(), R.drawable.ic_launcher);
            builder.setLargeIcon(largeIcon);
            builder.setSmallIcon(R.drawable.ic_launcher);
            //优先级设置
            builder.setPriority(4);
            //铃声+震动+呼吸灯
            int defag = 9;
            // Each flag adds its system default to defag, starting from the initial value. Sound
            // also sets the red light pattern (on 1000 ms, off 1000 ms).
            if (enableVibration) {
                builder.setVibrate(new long[]{0, 0, 0, 10});
                defag |= Notification.DEFAULT_VIBRATE;
            }
            if (enableSound) {
                builder.setLights(0xffff0000, 1000, 1000);
                defag |= Notification.DEFAULT_SOUND;
            }
            // The delay only moves the timestamp shown on the notification, which is still posted
            // now. Example: 60 gives when = now + 60 000 ms.
            long lTime = System.currentTimeMillis() + secondsToDelay * 1000;
            builder.setWhen(lTime);
            builder.setDefaults(defag);
            //设置锁屏可见
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);
                builder.setCategory(Notification.CATEGORY_MESSAGE);
            }
            notify = builder.build();
        }
        // AUTO_CANCEL removes the notification when it is tapped.
        notify.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(notificationId, notify);
        if (canPopUp)
            DeviceUtils.wakeupScreen(mReactContext);
    }

    @ReactMethod
    public void showSplashScreen(final int secondToDisappear, ReadableMap map, Callback callback) {
        SplashScreen.show(mActivity);
        new Thread(new Runnable() {
            @Override
            public void run() {
                long delayMillSeconds = 10 * 1000;
                if (secondToDisappear > 0) {
                    delayMillSeconds = secondToDisappear * 1000;
                }

                try {
                    Thread.sleep(delayMillSeconds);
                    Log.d(LOGTAG, "SplashScreen.hide");
                    SplashScreen.hide(mActivity);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        if (null != callback) {
            WritableMap resultMap = Arguments.createMap();
            resultMap.putInt("errCode", 0);
            resultMap.putString("errMsg", "成功");
            callback.invoke(resultMap);
        }
    }

    /**
     * Static entry point for a push registration result. Nulls become "", and the call returns
     * when both IDs are empty. Otherwise it emits TTAppRegisterPushSuccessed with the IDs, the
     * lower-cased manufacturer, the model as both phoneName and phoneModel, and the device ID.
     * With no module context the result is only logged, not queued.
     */
    public static void registerPushSuccess(String miPushRegId, String deviceToken, Context context) {
        if (null == miPushRegId && null == deviceToken) {
            Log.e(LOGTAG, "regId && deviceToken are null.");
            return;
        }
        if (null == miPushRegId)
            miPushRegId = "";
        if (null == deviceToken)
            deviceToken = "";
        if (miPushRegId.isEmpty() && deviceToken.isEmpty()) {
            Log.e(LOGTAG, "regId && deviceToken length == 0 bath.");
            return;
        }

        String manufacturer = Build.MANUFACTURER;
        String phoneModel = Build.MODEL;
        String product = Build.PRODUCT;
        if (null == manufacturer)
            manufacturer = "";
        if (null == phoneModel)
            phoneModel = "";

        String uniqueIdentifier = DeviceUtils.getUniqueID(context);
        if (null == uniqueIdentifier)
            uniqueIdentifier = "";

        WritableMap resultMap = Arguments.createMap();
        resultMap.putString("miPushRegId", miPushRegId);
        resultMap.putString("deviceToken", deviceToken);
        resultMap.putString("phoneType", "Android");
        resultMap.putString("manufacturer", manufacturer.toLowerCase());
        resultMap.putString("phoneName", phoneModel);
        resultMap.putString("phoneModel", phoneModel);
        resultMap.putString("uniqueIdentifier", uniqueIdentifier);

        if (null != mReactContext)
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("TTAppRegisterPushSuccessed", resultMap);
        else
            android.util.Log.e(LOGTAG, "mReactContext is NULL.");
    }

    public static boolean getJsLoadComplete() {
        return isJsLoadCpmplete;
    }

    /**
     * An instance method that writes the static flag read by checkPushMsg, checkNotifyMsg and
     * execHandler.
     */
    public void setJsLoadComplete(boolean loadComplete) {
        isJsLoadCpmplete = loadComplete;
    }

    //初始化推送相关变量
    public static void pushServerInitVar() {
        mHandler = null;
        isJsLoadCpmplete = false;
        initList = new ArrayList<Intent>();
    }

    /**
     * Removes newline and tab characters from data and extra. If JS has loaded, it emits
     * TTAppMsgReceived right away. If not, it stores the same fields under the same keys in an
     * Intent, queues it, and starts a delivery loop. notificationId is sent to JS as msgType.
     */
    public static void checkPushMsg(String data, String extra,
                                    String timeStamp, int notificationId, int notiMsgType) {
        if (null != extra) {
            extra = extra.replaceAll("\n", "");
            extra = extra.replaceAll("\t", "");
        }
        if (null != data) {
            data = data.replaceAll("\n", "");
            data = data.replaceAll("\t", "");
        }

        if (getJsLoadComplete()) {
            WritableMap resultMap = Arguments.createMap();
            resultMap.putInt("NotiMsgType", notiMsgType);
            resultMap.putInt("msgType", notificationId);
            resultMap.putString("data", data);
            resultMap.putString("extra", extra);
            resultMap.putString("timeStamp", timeStamp);
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("TTAppMsgReceived", resultMap);
        } else {
            Intent intent = new Intent();
            intent.putExtra("extra", extra);
            intent.putExtra("msgType", notificationId);
            intent.putExtra("data", data);
            intent.putExtra("NotiMsgType", notiMsgType);
            intent.putExtra("timeStamp", timeStamp);
            initList.add(intent);
            // Each queued message starts its own delayed loop. Every loop takes at most one
            // message per tick, so several loops can drain the same queue.
            execHandler(notificationId);
        }
    }

    /**
     * Handles the Intent of a tapped notification. One that carries "extra" is emitted, or queued
     * while JS is not loaded, with NotiMsgType 0. One that carries the local-notification marker
     * is emitted at once with NotiMsgType 1, whether or not JS has loaded. Any other Intent is
     * only logged.
     */
    public static void checkNotifyMsg(Intent data, int type) {
        //参数为Intent，extra用于获取被点击通知传输过来的数据
        if (null != data) {
            String action = data.getAction();
            if (null != action)
                android.util.Log.e(LOGTAG, action);
            if (null != data.getStringExtra("extra")) {
                if (getJsLoadComplete()) {
                    WritableMap resultMap = Arguments.createMap();
                    resultMap.putInt("NotiMsgType", 0);
                    resultMap.putInt("msgType", type);
                    resultMap.putString("data", data.getStringExtra("data"));
                    resultMap.putString("extra", data.getStringExtra("extra"));
                    mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("TTAppMsgReceived", resultMap);
                } else {
                    // The Intent is queued as it is. It has no NotiMsgType or timeStamp extras, so
                    // execHandler later sends NotiMsgType 0 and a null timeStamp.
                    initList.add(data);
                    execHandler(type);
                }
            } else if (null != data.getStringExtra("TT_Notification_Type_Local")) {
                Bundle mapDatas = data.getExtras();
                // Reads back the HashMap that showLocalNotification stored under "extraUserInfo".
                // JS receives it as the map's toString() text.
                HashMap<String, Object> map = (HashMap<String, Object>) mapDatas.getSerializable("extraUserInfo");
                android.util.Log.e(LOGTAG, "map:" + map);

                WritableMap resultMap = Arguments.createMap();
                resultMap.putInt("NotiMsgType", 1);
                resultMap.putString("data", data.getStringExtra("alertMsg"));
                resultMap.putString("extra", data.getStringExtra("push_extre"));
                resultMap.putString("extraUserInfo", null != map ? map.toString() : null);
                mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("TTAppMsgReceived", resultMap);
            } else {
                android.util.Log.e(LOGTAG, "checkNotifyMsg not support msg.");
            }
        } else {
            Log.e(LOGTAG, "checkNotifyMsg intent is null.");
        }
    }

    /**
     * Runs once a second on mHandler's looper. new Handler() binds to the calling thread, so the
     * first call must come from a thread that has a Looper. While JS has not loaded, the loop
     * reschedules itself. After loading, each tick removes the front Intent, emits it with msgType
     * set to this loop's type argument, and reschedules only while the queue is not empty.
     */
    public static void execHandler(final int type) {
        if (null == mHandler)
            mHandler = new Handler();

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //JS未初始化完成，继续等待
                if (!getJsLoadComplete()) {
                    execHandler(type);
                } else {
                    //JS初始化完成
                    if (initList.size() == 0)
                        Log.e(LOGTAG, "execHandler initList.size()==0");
                    else {
                        Intent intent = initList.get(0);
                        initList.remove(0);
                        if (null != intent) {
                            WritableMap resultMap = Arguments.createMap();
                            resultMap.putInt("NotiMsgType", intent.getIntExtra("NotiMsgType", 0));
                            resultMap.putInt("msgType", type);
                            resultMap.putString("data", intent.getStringExtra("data"));
                            resultMap.putString("extra", intent.getStringExtra("extra"));
                            resultMap.putString("timeStamp", intent.getStringExtra("timeStamp"));
                            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("TTAppMsgReceived", resultMap);
                        }
                        if (initList.size() > 0)
                            execHandler(type);

                    }
                }
            }
        }, 1000);
    }

    /**
     * Delivers a named event to JS listeners through the device event emitter.
     */
    private void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    /**
     * Listens only for the action "DOWNLOAD_NOTIFICATION_PROGRESS." followed by this package name.
     * LocalBroadcastManager delivers only broadcasts sent within this process.
     */
    private void registerMessageReceiver() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mReactContext);
        IntentFilter filter = new IntentFilter();
        filter.addAction("DOWNLOAD_NOTIFICATION_PROGRESS." + mReactContext.getPackageName());
        broadcastManager.registerReceiver(mMessageReceiver, filter);
    }

    /**
     * Called from every path that ends a download: cancel, error, success, progress above 100 and
     * service disconnect.
     */
    private void unregisterMessageReceiver() {
        LocalBroadcastManager.getInstance(mReactContext).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Called when JS reports, through jsRegisterEvent type 1, that it has loaded.
     */
    public interface JSLoadListener {
        void onJSLoaded();
    }

}
