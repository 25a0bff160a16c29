/*
 * Runs the startup update check before the main screen is opened. It first asks for storage
 * permission, then builds a query URL from app and device data and passes it to UpdateAppUtils,
 * which reports back through checkUpdateSuccess or checkUpdateFailed. A successful reply is stored
 * in AppDataUtils. When the server version is newer and the update is forced, an update dialog
 * leads to a download run by NativeDownLoadService through its bound DownloadBinder. The service
 * reports status and progress by local broadcast, and mDownloadStatus, shared by the receiver, the
 * popups and the back key handler, decides whether a button downloads, installs or confirms exit.
 * The check ends in startDefaultMainActivity when no update is needed, when the update is
 * optional, when parsing throws, or when the check fails while the network is up.
 */
package com.renrovex.fatboy;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.renrovex.service.NativeDownLoadService;
import com.renrovex.util.AppDataUtils;
import com.renrovex.util.AppIntegrityCheck;
import com.renrovex.util.DeviceUtils;
import com.renrovex.util.LogUtil;
import com.renrovex.util.NetworkUtils;
import com.renrovex.util.PermissionPageUtils;
import com.renrovex.util.UpdateAppListener;
import com.renrovex.util.UpdateAppUtils;
import com.renrovex.view.CustomAlertDialog;
import com.renrovex.view.UpdateAppDialog;
import com.renrovex.view.commonPopupView;
import com.dorsaza.AppHelper;

import java.util.Random;

import org.json.JSONObject;

/**
 * Acts as the UpdateAppListener that UpdateAppUtils calls back, and also as the context for every
 * popup it creates; callbacks reach it through the static instance field as well as through this.
 */
public class updateActivity extends AppCompatActivity implements UpdateAppListener {
    public static final String LOGTAG = LogUtil.makeLogTag(updateActivity.class);
    /**
     * Set in onCreate before anything else, so the check, download and install code can use it as
     * the Context; it keeps pointing at the last created activity until another one replaces it.
     */
    public static updateActivity instance;
    /**
     * Static, so the count of soft storage denials survives a new activity in the same process; it
     * is reset to 0 only when the user taps a button on the permission alert.
     */
    private static int mRequestPermissionsStorageRepeatTime = 0;

    private Button mBtNetErrRetry;
    private ProgressBar mpbProgress;
    private LinearLayout mCheckUpdateNetWorkErrView;
    /**
     * Cached window decor view that HideVirtualNavigationBar sets system UI flags on; it is
     * assigned in onCreate, before onStart uses it.
     */
    private View decorView;

    /**
     * Download progress popup, rebuilt on each call to showDownloadPopupViewAndStart; its
     * visibility tells onActivityResult that the install stage was reached.
     */
    commonPopupView mDownloadPopupView;
    /**
     * Dialog for the forced update case that only offers to close the app; it is reached only on
     * the UNION_PAY path when a serial number is present.
     */
    UpdateAppDialog mExitForceUpdatePopupView;
    commonPopupView mPermissionAlert;
    commonPopupView mDownloadFailedPopupView;
    commonPopupView mExitPopupView;
    /**
     * Regular update dialog; while it is still showing, onActivityResult reads that as "permission
     * granted before the download started".
     */
    UpdateAppDialog mUpdateAppDialog;


    //客户端检查升级
    private UpdateAppUtils updateApp;
    /**
     * Begins as the check URL read from AppDataUtils and gets its query string appended once in
     * checkForAppUpdate; the retry button resends the finished string unchanged.
     */
    private String checkUpdateUrl = "";
    private JSONObject updateVersionMetaData = null;
    private String updateApkVersion = "";
    private String updateNotify = "";
    private String updateApkUrl = "";
    /**
     * Only ever switched to true in checkUpdateSuccess, when the server sends forceUpdate 1; any
     * other value leaves the earlier value in place.
     */
    private boolean isForceUpdate = false;//是否强制升级,1为强制,0非强制

    /**
     * Counts taps on the single button of the download popup; together with the max of 2 it
     * decides when the popup shows the website download choice.
     */
    private int mInstallBtnClickedTime = 0;
    private int mInstallBtnClickedTimeMax = 2;

    //保存的文件名称
    private String mSaveFileName = "/fatboy_appfile.apk";
    /**
     * External cache directory that the APK is written into; mSaveFileName starts with a slash so
     * that mSavePath + mSaveFileName forms a full file path.
     */
    private String mSavePath = "";
    //-1:未下载 0:下载完成 1:下载中 4:下载安装包校验失败
    private int mDownloadStatus = -1;
    /**
     * Set right after bindService and cleared after unbindService, so onDestroy unbinds at most
     * once and only if a bind was made.
     */
    private boolean isBindedConnectServer = false;
    /**
     * Time of the last back press that showed the exit toast; two presses within 800 ms finish the
     * activity.
     */
    private long firstTime = 0;
    /**
     * Counts update checks that failed while offline, not button presses; it is reset in onCreate,
     * and the toast appears only from the second offline failure on.
     */
    private long mPressBtNetErrRetryTimes = 0;

    /**
     * Null until onServiceConnected runs; the download, retry and cancel paths all call through
     * it.
     */
    private NativeDownLoadService.DownloadBinder mDownloadBinder = null;
    private ServiceConnection mServiceConnection = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance =this;
        getApp();
        // The connection only captures the binder on connect; a disconnect leaves mDownloadBinder
        // as it was.
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mDownloadBinder = (NativeDownLoadService.DownloadBinder) service;
                Log.d(LOGTAG,"NativeDownLoadService start!!!");
            }//end onServiceConnected

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };

        // A non-null static reference means an update screen was already created in this process,
        // so this instance goes straight to the main screen and skips the permission request,
        // receiver and service bind.
        if(MainApplication.updateActivityInstance != null){
            //已有实例时直接进入主界面
            startDefaultMainActivity();
            return;
        }
        // requestPermissions returns at once and the answer arrives later in
        // onRequestPermissionsResult, which starts the update check; that is why the layout and
        // views below are ready before checkForAppUpdate touches mBtNetErrRetry.
        requestStoragePermission();
        setContentView(R.layout.activity_update);
        String saveFilePath = this.getExternalCacheDir().toString();

        mCheckUpdateNetWorkErrView = (LinearLayout) findViewById(R.id.check_update_network_error);
        // The network error panel stays hidden until checkUpdateFailed finds no network.
        mCheckUpdateNetWorkErrView.setVisibility(View.INVISIBLE);
        mpbProgress = (ProgressBar) findViewById(R.id.progressbar);
        decorView = getWindow().getDecorView();

        mBtNetErrRetry = (Button) findViewById(R.id.net_Error_Retry_check_update);
        mPressBtNetErrRetryTimes = 0;

        // The receiver is registered before the service is bound, so no progress broadcast sent
        // after the bind is missed.
        registerMessageReceiver();
        Intent intent = new Intent(this, NativeDownLoadService.class);
        // BIND_AUTO_CREATE creates the download service if it is not yet running; the binder then
        // arrives asynchronously in mServiceConnection.
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
        isBindedConnectServer = true;
        // Marks this instance as the update screen, so a later onCreate in the same process takes
        // the early exit above.
        MainApplication.updateActivityInstance = this;
    }
    @Override
    public void onActivityResult(int requestCode,int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);

        switch (requestCode){
            case PermissionPageUtils.INSTALL_PERMISSION_REQUEST_CODE:
                // Only a RESULT_OK return acts; any other result leaves the open dialog in place,
                // so the user can tap again.
                if(resultCode == RESULT_OK){
                    if(mUpdateAppDialog.isShowing()){
                        mUpdateAppDialog.dismiss();
                        showDownloadPopupViewAndStart();
                    }else if(mDownloadPopupView.isShowing()){
                        if(mDownloadStatus == 0){
                            installApk(mSavePath + mSaveFileName);
                        }
                    }
                }
                break;
        }
    }
    /**
     * Single entry into the update flow; it is called after the permission result, including when
     * the user declines the storage permission.
     */
    void entryAppLogic(){
        checkForAppUpdate();
    }

    /**
     * Builds the check URL and starts the request. Without an app id the base URL is sent with no
     * query at all. With one, the query carries app code, version, build code, a certificate
     * fingerprint, its algorithm name and the device maker, plus userId when a user id hash is
     * stored; the two branches differ only in parameter order and that userId.
     */
    void checkForAppUpdate(){
        final updateActivity updateActivityThis = this;
        // The save path is fixed here and again when the download starts, both from the external
        // cache directory.
        mSavePath = updateActivity.instance.getExternalCacheDir().toString();
        checkUpdateUrl = AppDataUtils.getInstance().getCheckUpdateUrl();

        if (AppDataUtils.getInstance().getAppId() != null){
            String userIdMd5 = AppDataUtils.getInstance().getUserIdMd5();

            //随机选择证书摘要算法
            String fingerprintAlg = "MD5";
            // nextInt(3) yields 0, 1 or 2, one per case below, so each check picks MD5, SHA1 or
            // SHA256 at random and sends its name as dactylogramType.
            int tmpAlg = (new Random()).nextInt(3);
            switch(tmpAlg){
                case 0:
                    fingerprintAlg = "MD5";
                    break;
                case 1:
                    fingerprintAlg ="SHA1";
                    break;
                case 2:
                    fingerprintAlg ="SHA256";
                    break;
            }//end switch

            String digType = String.valueOf(tmpAlg);

            AppIntegrityCheck mCrc = new AppIntegrityCheck(updateActivityThis);
            String mFingerPrint =mCrc.getCertificateFingerprint(fingerprintAlg);
            // A missing fingerprint is sent as an empty certDactylogram value instead of the text
            // "null".
            if(mFingerPrint == null){
                Log.e(LOGTAG,"fingerprint is NULL.");
                mFingerPrint ="";
            }

            if(userIdMd5 == null || userIdMd5.length() == 0)
            {
                checkUpdateUrl += "?appCode=" + AppDataUtils.getInstance().getAppId() + "&appVersion=" +
                        AppDataUtils.getInstance().getApplicationVersion(updateActivityThis) +"&certDactylogram=" + mFingerPrint +
                        "&dactylogramType="+ fingerprintAlg +"&mobileVendor="+ Build.MANUFACTURER + "&appBuildCode=" +
                        AppDataUtils.getInstance().getApplicationBuildCode(updateActivityThis);
            }
            else
            {
                checkUpdateUrl += "?appCode=" + AppDataUtils.getInstance().getAppId() + "&appVersion=" +
                        AppDataUtils.getInstance().getApplicationVersion(updateActivityThis) + "&appBuildCode=" +
                        AppDataUtils.getInstance().getApplicationBuildCode(updateActivityThis) +"&certDactylogram=" + mFingerPrint +
                        "&dactylogramType="+ fingerprintAlg +"&mobileVendor="+ Build.MANUFACTURER +"&userId=" + userIdMd5;
            }
        }
        // Only spaces are escaped; for example a maker of "Foo Bar" goes out as
        // mobileVendor=Foo%20Bar, while other characters are sent as they are.
        checkUpdateUrl = checkUpdateUrl.replaceAll(" ","%20");

        // The activity is both the context and the listener, so the result returns through
        // checkUpdateSuccess or checkUpdateFailed.
        updateApp = new UpdateAppUtils(updateActivityThis,updateActivityThis);
        updateApp.checkForUpdate(checkUpdateUrl);

        // Retry hides the error panel and resends the URL built above without recomputing the
        // fingerprint or the algorithm.
        mBtNetErrRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e(LOGTAG,"Press net_Error_Retry button.");
                mCheckUpdateNetWorkErrView.setVisibility(View.INVISIBLE);
                updateApp.checkForUpdate(checkUpdateUrl);
            }
        });
    }

    /**
     * The request code 20000 is what onRequestPermissionsResult switches on; no other code is
     * handled there.
     */
    void requestStoragePermission(){
        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},20000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults){
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);

        switch(requestCode){
            case 20000:

                boolean notifyPermission = false;
                for(int i=0;i<grantResults.length;i++){
                    final String permission = permissions[i];
                    final int status = grantResults[i];
                    final boolean isTip = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);

                    if(status == PackageManager.PERMISSION_GRANTED){
                        Log.d(LOGTAG, "用户允许" + permission);
                        continue;
                    }else{
                        if(isTip){
                            Log.d(LOGTAG,"用户没有彻底禁止弹出权限请求" + permission);
                            // The counter is static and never lowered here, so soft denials add up
                            // across requests until an alert button resets it.
                            mRequestPermissionsStorageRepeatTime += 1;
                            if(mRequestPermissionsStorageRepeatTime >= 3){
                               notifyPermission = true;
                            }
                        }else{
                            notifyPermission = true;
                            Log.d(LOGTAG,"用户已经彻底禁止弹出权限请求,一般需要提示用户进入权限设置界面" + permission);
                        }
                        String notifyMsg ="";
                        // The permanent-denial message adds a line telling the user to grant the
                        // permission in system settings, since the app can no longer ask.
                        if(isTip){
                            notifyMsg ="为提高体验效果,需要赋予应用存储权限,否则可能导致部分功能异常,如无法收到推送信息";
                        }else{
                            notifyMsg ="为提高体验效果,需要赋予应用存储权限,否则可能导致部分功能异常,如无法收到推送信息" +"；请在系统设置程序中，找到该程序，赋予相应权限";

                        }

                        if(notifyPermission){
                            mPermissionAlert =new commonPopupView(this, false, "温馨提示", notifyMsg, false) {
                                @Override
                                public void btnClickCallBack(Button btn) {

                                    mPermissionAlert.dismiss();
                                    mRequestPermissionsStorageRepeatTime = 0;
                                    if(btn == mPermissionAlert.getCancelBtn()){
                                        //暂不授权也进入主流程
                                        entryAppLogic();
                                    }else if(btn == mPermissionAlert.getOkBtn()){
                                        if(isTip){
                                            requestStoragePermission();
                                        }
                                        else{
                                            //跳转到设置界面
                                            PermissionPageUtils permissionPageUtils = new PermissionPageUtils(getContext());
                                            permissionPageUtils.jumpPermissionPage();

                                            android.os.Process.killProcess(android.os.Process.myPid());
                                            System.exit(0);
                                        }
                                    }
                                }
                            };
                            mPermissionAlert.show();
                            mPermissionAlert.getOkBtn().setText("确定");
                            mPermissionAlert.getCancelBtn().setText("暂不");
                            // Returning here waits for the user's choice in the alert instead of
                            // going on to the check or asking again.
                            return;
                        }

                        // Below the alert threshold a soft denial just asks again, and the answer
                        // comes back into this method.
                        requestStoragePermission();
                        return;
                    }
                }

                // Reached only when no denied entry returned early.
                entryAppLogic();
                break;
        }
    }

    @Override
    protected void onStart() {
        // The navigation bar is hidden on each start, since returning from another screen can
        // bring it back.
        HideVirtualNavigationBar();
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the progress receiver, then unbinds the download service when the flag shows
        // a bind was made.
        unregisterMessageReceiver();
        if(mServiceConnection != null){
            if(isBindedConnectServer == true){
                unbindService(mServiceConnection);
                isBindedConnectServer =false;
            }
        }
    }

    public MainApplication getApp() {
        return (MainApplication)getApplicationContext();
    }

    /**
     * Only on KitKat and later, and only when DeviceUtils reports a navigation bar. Immersive
     * sticky mode lets a swipe show the bar for a while before it hides again.
     */
    private void HideVirtualNavigationBar(){
        //隐藏虚拟导航栏
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            if(DeviceUtils.checkDeviceHasNavigationBar()){
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY );
            }
        }
    }//end HideVirtualNavigationBar

    /**
     * Can be called from any thread; the UI work is posted with runOnUiThread. Progress 100 turns
     * the download popup into its install state by dismissing the exit confirmation, re-showing
     * the popup and renaming its button to install now. Hiding resets the bar to 0.
     */
    private void setProgressbarVisibility(boolean visible, final int progress){
        final boolean isProgressbarVisibility = visible;
        runOnUiThread(new Runnable(){
            @Override
            public void run(){
                if(isProgressbarVisibility == true){
                    mpbProgress.setVisibility(View.VISIBLE);
                    mpbProgress.setProgress(progress);
                    if(progress == 100){
                        if(mExitPopupView != null)
                            mExitPopupView.dismiss();
                        mDownloadPopupView.show();
                        mDownloadPopupView.getSingleOkBtn().setText("立即安装");
                        mDownloadPopupView.getContentView().setText("下载完成");
                    }
                }else{
                    mpbProgress.setVisibility(View.GONE);
                    mpbProgress.setProgress(0);
                }//end if-else
            }
        });
    }

    /**
     * Replaces the download popup with a failure prompt. Its text depends on the status the
     * receiver just stored: 4 means the package failed verification, and any other failure is
     * reported as a network problem.
     */
    private void showDownloadFailedView(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mDownloadPopupView!=null)
                    mDownloadPopupView.hide();
                String reason ="";
                if(mDownloadStatus == 4)
                    reason = "下载安装包校验失败,请重试";
                else
                    reason ="下载失败,请检查网络后重试";
                mDownloadFailedPopupView = new commonPopupView(updateActivity.this, false, "温馨提示", reason, false) {
                    @Override
                    public void btnClickCallBack(Button btn) {
                        mDownloadFailedPopupView.dismiss();
                        // Exit ends the whole process. Retry re-shows the download popup, resets
                        // the status to -1 and restarts the binder with the URL and paths it
                        // already holds from startDownLoad.
                        if(btn == mDownloadFailedPopupView.getCancelBtn()){
                            android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(0);
                        }else if(btn == mDownloadFailedPopupView.getOkBtn()){
                            if(mDownloadPopupView!=null)
                                mDownloadPopupView.show();
                            mDownloadStatus = -1;
                            mDownloadBinder.start();
                        }
                    }
                };
                mDownloadFailedPopupView.show();
                mDownloadFailedPopupView.getOkBtn().setText("重试");
                mDownloadFailedPopupView.getCancelBtn().setText("退出");
            }
        });
    }

    @Override
    public  void checkUpdateSuccess(JSONObject updateAppInfo){
        updateVersionMetaData = updateAppInfo;
        MainApplication app = getApp();
        app.updateAppInfo = updateAppInfo;

        try{
            AppDataUtils.getInstance().setVersionGetResult(updateVersionMetaData.toString());

            // The -1000 value is treated as "server gave no push type", so the app keeps its
            // default push notification type.
            if(AppDataUtils.getInstance().getVersionGetResult().pushType !=-1000)
                app.mPushNotificationType =AppDataUtils.getInstance().getVersionGetResult().pushType;
            else
                Log.e(LOGTAG,"Do NOT set pushType from serve.Use default.");

            String jsJsonConfig = null;
            if(!updateVersionMetaData.isNull("ENV")){
                jsJsonConfig = updateVersionMetaData.getString("ENV");
                if(jsJsonConfig == null || jsJsonConfig.length() == 0)
                    AppDataUtils.getInstance().saveString("ENV","");
                else{
                    AppDataUtils.getInstance().saveString("ENV",jsJsonConfig);
                }
            }else
                AppDataUtils.getInstance().saveString("ENV","");

            //获取升级的APK版本
            if(!updateVersionMetaData.isNull("version")){
                updateApkVersion = updateVersionMetaData.getString("version");

                if(updateApkVersion == null || updateApkVersion.length() == 0){
                    AppDataUtils.getInstance().setUpdateApkVersion("");
                }else{
                    // A leading or embedded letter V is removed in either case; for example
                    // "V2.3.1" becomes "2.3.1" before it is stored and compared.
                    updateApkVersion = updateApkVersion.replace("V","");
                    updateApkVersion = updateApkVersion.replace("v","");
                    AppDataUtils.getInstance().setUpdateApkVersion(updateApkVersion);
                }
            }else{
                AppDataUtils.getInstance().setUpdateApkVersion("");
            }

            //获取小引擎升级版本
            if(!updateVersionMetaData.isNull("apkJsVersion")){
                String serverJsVer = updateVersionMetaData.getString("apkJsVersion");
                if(serverJsVer == null || serverJsVer.length() == 0){
                    // An empty engine version is stored as 0, while a missing key leaves the
                    // previously stored value untouched.
                    AppDataUtils.getInstance().setServerJsVer(0L);
                }else{
                    serverJsVer = serverJsVer.replace("V","");
                    serverJsVer = serverJsVer.replace("v","");
                    // The text must be a plain integer after the V is removed; for example "v105"
                    // gives 105, and "1.0.5" throws NumberFormatException, which the outer catch
                    // turns into going to the main screen.
                    long serverJsVerCode = Long.valueOf(serverJsVer).longValue();
                    AppDataUtils.getInstance().setServerJsVer(serverJsVerCode);
                }
            }//end apkJsVersion

            //获取升级的内容描述
            if(!updateVersionMetaData.isNull("remark")){
                String remark = updateVersionMetaData.getString("remark");
                if(remark == null || remark.length() == 0){
                    AppDataUtils.getInstance().setUpdateApkDescription("");
                }else{
                    updateNotify = remark;
                    AppDataUtils.getInstance().setUpdateApkDescription(updateNotify);
                }
            }else{
                AppDataUtils.getInstance().setUpdateApkDescription("");
            }

            //获取升级的APKurl
            if(!updateVersionMetaData.isNull("downLoadUrl")){
                updateApkUrl = updateVersionMetaData.getString("downLoadUrl");
                if(updateApkUrl == null || updateApkUrl.length() == 0){
                    AppDataUtils.getInstance().setUpdateApkDownloadUrl("");
                }else{
                    AppDataUtils.getInstance().setUpdateApkDownloadUrl(updateApkUrl);
                }
            }else{
                AppDataUtils.getInstance().setUpdateApkDownloadUrl("");
            }

            //获取是否强制升级,默认0:非强制 1:强制
            if(!updateVersionMetaData.isNull("forceUpdate")){
                // getInt accepts a number or a numeric string; only 1 forces the update, any other
                // value leaves isForceUpdate as it was.
                int forceUpdate = updateVersionMetaData.getInt("forceUpdate");
                if(forceUpdate == 1)
                    isForceUpdate = true;
            }else{
                Log.e(LOGTAG,"服务端未返回强制升级参数,默认非强制");
            }//end try for isForceUpdate

            //获取md5;
            if(!updateVersionMetaData.isNull("md5")){
                String md5 = updateVersionMetaData.getString("md5");
                if(md5 == null || md5.length() == 0){
                    AppDataUtils.getInstance().setUpdateApkMd5("");
                }else{
                    AppDataUtils.getInstance().setUpdateApkMd5(md5);
                }
            }else{
                AppDataUtils.getInstance().setUpdateApkMd5("");
            }//end try for md5

            //File Size
            if(!updateVersionMetaData.isNull("fileSize")){
                String fileSize = updateVersionMetaData.getString("fileSize");
                if(fileSize == null || fileSize.length() == 0){
                    AppDataUtils.getInstance().setUpdateApkFileSize("");
                }else{
                    AppDataUtils.getInstance().setUpdateApkFileSize(fileSize);
                }
            }else{
                AppDataUtils.getInstance().setUpdateApkFileSize("");
            }
            //比较本地版本号和服务器版本号
            String versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;

            // The installed versionName is compared with the stripped server version; when no
            // update is needed the app goes straight to the main screen.
            if(AppDataUtils.isNeedUpdate(versionName,updateApkVersion)){
                final String currentVersionName = versionName;
                runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Dialogs must be built on the UI thread, which is why this block is
                            // posted with runOnUiThread.
                            String newVersion = "V" + updateApkVersion;
                            // A newer version that is not forced does not stop the user; only a
                            // forced update shows a dialog here.
                            if(isForceUpdate == true){
                                String mAppId = AppDataUtils.getInstance().getAppId();
                                String baseSysInfo = AppHelper.getBaseSysInfo(updateActivity.instance);
                                // For the UNION_PAY app id with system info available, a non-empty
                                // SN in that JSON means the device must update elsewhere, so only
                                // the close-app dialog is offered. A missing SN, bad JSON or any
                                // other app id shows the normal update dialog.
                                if(mAppId != null && mAppId.equals("UNION_PAY") && baseSysInfo != null && baseSysInfo.length() != 0){
                                    //只有这种情况下才需要进一步解析appInfo的数据..
                                    try {
                                        JSONObject rawAppSysInfo = new JSONObject(baseSysInfo);
                                        String tmpSerialData = "";
                                        if(!rawAppSysInfo.isNull("SN")){
                                            tmpSerialData = rawAppSysInfo.getString("SN");
                                        }
                                        if(tmpSerialData == null || tmpSerialData.length() == 0){
                                            showUpdatePopupView(updateActivity.instance,updateApkVersion,updateNotify,currentVersionName);
                                        }else{
                                            showExitUpdatePopupView(updateActivity.instance,updateApkVersion,updateNotify,currentVersionName);
                                        }

                                    }catch (Exception e){
                                        showUpdatePopupView(updateActivity.instance,updateApkVersion,updateNotify,currentVersionName);
                                    }
                                }else{
                                    showUpdatePopupView(updateActivity.instance,updateApkVersion,updateNotify,currentVersionName);
                                }
                            }else{
                                startDefaultMainActivity();
                            }
                        }});

                }else{
                    startDefaultMainActivity();
                }

                Log.e(LOGTAG,"androidAppVersion:" + updateApkVersion + " versionName:" + versionName);

            }catch (Exception e){
                e.printStackTrace();
                startDefaultMainActivity();
            }
    }

    @Override
    public  void checkUpdateFailed(int errCode, String reason){
        AppDataUtils.getInstance().saveString("ENV","");
        MainApplication app = getApp();
        app.updateAppInfo = null;
        AppDataUtils.getInstance().setUpdateApkVersion("");
        AppDataUtils.getInstance().setUpdateApkDescription("");
        AppDataUtils.getInstance().setUpdateApkDownloadUrl("");
        AppDataUtils.getInstance().setUpdateApkFileSize("");
        AppDataUtils.getInstance().setUpdateApkMd5("");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(NetworkUtils.isNetworkAvailable(updateActivity.instance)){
                    mCheckUpdateNetWorkErrView.setVisibility(View.INVISIBLE);
                    startDefaultMainActivity();
                }else{
                    mPressBtNetErrRetryTimes++;
                    if(mPressBtNetErrRetryTimes > 1){
                        Toast.makeText(updateActivity.this,"数据获取失败,请检查你的网络设置",Toast.LENGTH_SHORT).show();
                    }
                    mCheckUpdateNetWorkErrView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    //进入主界面
    public void startDefaultMainActivity(){
        Intent intent = new Intent(this,MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.anim_out, R.anim.anim_in);
        finish();

    }

    /**
     * Offers only a close button. Tapping it dismisses the dialog and ends the process on a new
     * thread, and the extra text tells the user how to update by other means.
     */
    private void showExitUpdatePopupView(Context cxt,String updateApkVersion,String updateNotify,String currentAppVersion){

        mExitForceUpdatePopupView = new UpdateAppDialog(cxt,updateApkVersion,updateNotify,currentAppVersion) {
            @Override
            public void btnOnClick(Button btn) {
                mExitForceUpdatePopupView.dismiss();
                new Thread(new Runnable(){
                    @Override
                    public void run(){
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    }//end run
                }).start();
            }
        };
        mExitForceUpdatePopupView.show();
        mExitForceUpdatePopupView.setUpdateBtnText("关闭应用");

        mExitForceUpdatePopupView.setAddtionalDescription("更新应用方法：\n" +
                "[POS应用市场]搜索[示例应用]更新；\n或在[其他 - 检查更新]手动更新；");
    }

    private void showUpdatePopupView(Context ctx,String updateApkVersion,String updateNotify,String currentAppVersion){
         // On Android O and later the download starts only once the app may install packages;
         // otherwise the settings page opens and the dialog stays up, so onActivityResult can
         // continue from it. Earlier versions start the download at once.
         mUpdateAppDialog = new UpdateAppDialog(ctx, updateApkVersion, updateNotify,currentAppVersion) {
            @Override
            public void btnOnClick(Button btn) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    if(!PermissionPageUtils.haveInstallPermission(updateActivity.instance)){
                        //准备进入授权页面
                        PermissionPageUtils.startInstallPermissionSettingActivity(updateActivity.instance);
                    }else{
                        mUpdateAppDialog.dismiss();
                        showDownloadPopupViewAndStart();
                    }
                }else {
                    mUpdateAppDialog.dismiss();
                    showDownloadPopupViewAndStart();
                }
            }
        };
        mUpdateAppDialog.show();
    }

    /**
     * Shows the download popup and starts the download. Its single button acts by status: 0
     * installs, 1 asks whether to quit. Once the user has tapped the single button twice, the
     * popup switches to two buttons, where the cancel button installs and the OK button opens the
     * website download page.
     */
    private void showDownloadPopupViewAndStart(){
        String version = "V" + updateApkVersion;
        mSavePath = updateActivity.instance.getExternalCacheDir().toString();
         mDownloadPopupView = new commonPopupView(updateActivity.instance, true, version, "正在下载", true) {
            @Override
            public void btnClickCallBack(Button btn) {
                if (btn == mDownloadPopupView.getSingleOkBtn()) {
                    //下载或者安装
                    mInstallBtnClickedTime += 1;

                    if (mDownloadStatus == 0) {
                        // The count is held at the max, so every later tap keeps the two-button
                        // layout.
                        if (mInstallBtnClickedTime >= mInstallBtnClickedTimeMax) {
                            mInstallBtnClickedTime = mInstallBtnClickedTimeMax;
                            mDownloadPopupView.getCancelBtn().setText("立即安装");
                            mDownloadPopupView.getOkBtn().setText("前往官网下载");
                            mDownloadPopupView.getDescriptionView().setText("如无法正常安装应用,请点击\"前往官网下载\"");
                            mDownloadPopupView.getDescriptionView().setVisibility(View.VISIBLE);
                            mDownloadPopupView.setSingle(false);

                        }
                        // As in the update dialog, a missing install permission opens the settings
                        // page and returns, and onActivityResult installs after a RESULT_OK
                        // return.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                            if(!PermissionPageUtils.haveInstallPermission(updateActivity.instance)){
                                //准备进入授权页面
                                PermissionPageUtils.startInstallPermissionSettingActivity(updateActivity.instance);
                                return;
                            }
                        }
                        installApk(mSavePath + mSaveFileName);
                    }else if(mDownloadStatus == 1){
                        //下载模式，弹出下载取消
                        mDownloadPopupView.hide();
                        // Its own callback is empty because both buttons get direct click
                        // listeners below: continue re-shows the progress popup, and exit cancels
                        // the download and its notification, then ends the process on a new
                        // thread.
                        mExitPopupView = new commonPopupView(updateActivity.instance, false, "提示", "当前正在下载最新版本，确定退出？退出后将终止下载", false) {
                            @Override
                            public void btnClickCallBack(Button btn) {
                            }
                        };
                        mExitPopupView.show();
                        mExitPopupView.getOkBtn().setText("继续更新");
                        mExitPopupView.getOkBtn().setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View view){
                                mExitPopupView.dismiss();
                                mDownloadPopupView.show();
                            }
                        });
                        mExitPopupView.getCancelBtn().setText("退出");
                        mExitPopupView.getCancelBtn().setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View view){
                                //取消
                                mDownloadBinder.cancel();
                                mDownloadBinder.cancelNotification();
                                new Thread(new Runnable(){
                                    @Override
                                    public void run(){
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                        System.exit(0);
                                    }//end run
                                }).start();

                            }
                        });
                    }
                } else if (btn == mDownloadPopupView.getOkBtn()) {
                    //前往官网下载
                    UpdateAppUtils.openDownloadPageByBrowser(updateActivity.instance,null);
                } else if(btn == mDownloadPopupView.getCancelBtn()) {
                    //立即安装
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        if(!PermissionPageUtils.haveInstallPermission(updateActivity.instance)){
                            //准备进入授权页面
                            PermissionPageUtils.startInstallPermissionSettingActivity(updateActivity.instance);
                            return;
                        }
                    }
                    installApk(mSavePath + mSaveFileName);
                }else{
                    Log.e(LOGTAG,"暂不支持的btn类型");
                }
            }//end btnClickCallBack
        };
        mDownloadPopupView.show();
        mDownloadPopupView.getSingleOkBtn().setText("取消");
        // The download is started off the UI thread. After startDownLoad, mpbProgress is pointed
        // at the popup's own progress bar, so later progress updates go to the popup, and the
        // second call sets that bar to 0.
        new Thread(new Runnable(){
            @Override
            public void run() {
                startDownLoad(updateApkUrl,mSavePath,mSaveFileName,updateNotify,updateApkVersion);
                mpbProgress = mDownloadPopupView.getProgressBar();
                setProgressbarVisibility(true, 0);
            }
        }).start();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event){

        if(keyCode == KeyEvent.KEYCODE_BACK){

            if(mDownloadStatus == 1){
                //下载模式，弹出下载取消
                final CustomAlertDialog ad = new CustomAlertDialog(this);
                ad.setTitle("温馨提示");
                ad.setCancelable(false);
                String notice = "你当前正在下载最新版本，确定退出？退出后将终止下载。";
                ad.setMessage(notice);
                ad.setPositiveButton("确定", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ad.dismiss();
                        finish();

                    }
                });
                ad.setNegativeButton("取消", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ad.dismiss();
                    }
                });
            } else if(mDownloadStatus == 0){

                final CustomAlertDialog ad = new CustomAlertDialog(this);
                ad.setTitle("温馨提示");
                ad.setCancelable(false);
                String notice = "当前最新版本已下载完成，还未安装，确定退出？";
                ad.setMessage(notice);
                ad.setPositiveButton("确定", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ad.dismiss();
                        finish();
                    }
                });
                ad.setNegativeButton("取消", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ad.dismiss();
                    }
                });
            }else{
                    long secondTime = System.currentTimeMillis();
                    // firstTime starts at 0, so the first press always gives a large gap and only
                    // shows the toast.
                    if (secondTime - firstTime > 800) {
                        Toast.makeText(updateActivity.this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
                        firstTime = secondTime;// 更新firstTime
                        return true;
                    } else {
                        finish();
                    }
            }

            return  true;
        }
        return super.onKeyUp(keyCode,event);
    }
    /**
     * The status is set to 1 before the binder starts, so a tap or back press at once is treated
     * as downloading. The bar set here is the one mpbProgress points to at the time of the call.
     */
    private void startDownLoad(String url,String path,String file, String cotents,String updateApkVersion)
    {
        mDownloadBinder.setDownLoadUrl(url,path,file,cotents,updateApkVersion);
        mDownloadStatus = 1;
        mDownloadBinder.start();
        setProgressbarVisibility(true,0);
    }

    private void registerMessageReceiver(){
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter mIntentFilter = new IntentFilter();
        // The action includes the package name, so only this app's download broadcasts match;
        // LocalBroadcastManager delivers only within this process.
        mIntentFilter.addAction("DOWNLOAD_NOTIFICATION_PROGRESS." + this.getPackageName());
        broadcastManager.registerReceiver(mMessageReceiver,mIntentFilter);
    }

    private void unregisterMessageReceiver(){
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(mMessageReceiver);
    }

    /**
     * Turns each broadcast into status and UI changes. Status -1, also given when the extra is
     * missing, is ignored. 2 hides the bar, 0 shows the install prompt, 1 updates progress, and
     * any other value shows the failure prompt.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handled here, in the order the service sent them, so a late progress update cannot undo a failure.
            new Runnable() {
                @Override
                public void run() {
                    final int status = intent.getIntExtra("DownLoadStatus", -1);
                    final int progress = intent.getIntExtra("DownLoadProgress", -1);
                    Log.d(LOGTAG,"status = " + status +  ",progress=" + progress);
                    if(status == -1)
                        return;//default

                    // Once status 0 is stored it stays, so later broadcasts cannot make a finished
                    // download look unfinished to the buttons and back key.
                    if (mDownloadStatus != 0) {
                        mDownloadStatus = status;
                    }
                    if(status == 2) {
                        setProgressbarVisibility(false, 0);
                    }else if (status == 0){
                        //提示用户安装
                        setProgressbarVisibility(true, 100);
                    }else if(status == 1){
                        //下载中
                        int fixProgress = progress;
                        // Progress over 100 is clamped; for example 130 is shown as 100, which
                        // also triggers the install state in setProgressbarVisibility.
                        if(fixProgress>100){
                            fixProgress=100;
                        }
                        setProgressbarVisibility(true,fixProgress);
                    }else{
                        showDownloadFailedView();
                    }
                }//end run
            }.run();
        }
    };

    /**
     * 安装程序
     * @param installPath 安装程序路径
     */
    private boolean installApk(String installPath) {
            return UpdateAppUtils.installPackage(updateActivity.this,installPath);
    }
}
