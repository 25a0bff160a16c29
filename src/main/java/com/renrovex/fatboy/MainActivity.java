/*
 * Hosts the React Native UI and connects it to NFC, the IC card reader, the Baidu map SDK and
 * pushed messages. onCreate publishes the activity through the static instance, shows the splash
 * screen and gets the card and NFC helpers before super.onCreate starts React. Launch intents and
 * later new intents go the same way: NFC tag actions go to nfcOS and every intent is checked for a
 * notification. The lifecycle methods pair up: the NFC read mode is on between resume and pause,
 * the message receiver is registered between start and stop, and the map receiver and card device
 * are released in onDestroy.
 */
package com.renrovex.fatboy;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.baidu.mapapi.SDKInitializer;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;
import com.renrovex.iccard.ICCardOs;
import com.renrovex.iccard.IcNfcOs;
import com.renrovex.react.TTICCard;
import com.renrovex.react.TTUtility;
import com.renrovex.util.ActivityManager;
import com.renrovex.util.AppDataUtils;
import com.renrovex.util.BadgeUtil;
import com.renrovex.util.ForegroundCallbacks;
import com.renrovex.util.LogUtil;
import com.renrovex.util.PermissionPageUtils;

public class MainActivity extends ReactActivity implements ForegroundCallbacks.Listener {
    public static final String TAG = LogUtil.makeLogTag(MainActivity.class);
    private long firstTime = 0;
    /**
     * Created in onCreate after super.onCreate, so it is null until then.
     */
    public Handler handler = null;
    /**
     * Set at the very start of onCreate and never cleared in this class. The splash-hide thread
     * and other classes reach the activity through it.
     */
    public static MainActivity instance = null;
    private boolean mIsJSInMainView = true;
    private Dialog mBlurDialog = null;
    /**
     * Counts calls to setWindowBackground. The window background is reset to white only once this
     * reaches 2.
     */
    private int mAppStatusProgress = 0; // 启动页处理进度，完成后设置setWindowBackground恢复窗体背景

    ICCardOs icCardOs;
    IcNfcOs nfcOS;

    /**
     * The JS module name comes from AppDataUtils, and the delegate built in
     * createReactActivityDelegate mounts that component.
     */
    protected String getMainComponentName() {
        return AppDataUtils.getInstance().getAppJsModuleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, which starts React loading, so code that runs during
        // that load can already find this activity.
        MainActivity.instance = this;

        SplashScreen.show(this);
        // Hides the splash 10 seconds after onCreate on a separate thread, whatever progress the
        // JS side has made by then.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(10000);//线程休眠10秒
                    Log.d(TAG, "SplashScreen.hide");
                    SplashScreen.hide(MainActivity.instance);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        // Both helpers are obtained before super.onCreate, so the NFC and card objects exist
        // before any lifecycle callback or intent uses them.
        icCardOs = TTICCard.getICCardInstance(getApplicationContext(), this);
        nfcOS = TTICCard.getNFCInstance(this);

        super.onCreate(savedInstanceState);
        handler = new Handler();

        // The listener is removed again in onDestroy so the callbacks do not hold a destroyed
        // activity.
        ForegroundCallbacks.init(getApp());
        ForegroundCallbacks.get().addListener(this);


        //初始化百度地图SDK
        SDKInitializer.initialize(getApplicationContext());

        //注册百度SDK广播监听者
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(SDKInitializer.SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_OK);
        iFilter.addAction(SDKInitializer.SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_ERROR);
        iFilter.addAction(SDKInitializer.SDK_BROADTCAST_ACTION_STRING_NETWORK_ERROR);

        mReceiver = new baiduSDKReceiver();
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(mReceiver, iFilter);

        //判断程序是否在nfc intent的context中启动，如果是，则处理发现的标签
        if (getIntent() != null && getIntent().getAction() != null) {
            if (getIntent().getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED) || getIntent().getAction().equals(NfcAdapter.ACTION_TECH_DISCOVERED)) {
                nfcOS.onNewTagDiscovered((Tag) (getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG)));
            }
        }
        try {
            // The mode 1 is used for launch and new intents, while broadcast messages use 2. Any
            // exception is only printed, so a bad intent cannot stop creation.
            TTUtility.checkNotifyMsg(getIntent(), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        // Swaps the root view for the gesture-handler one so the gesture library's touch handling
        // works in the mounted component.
        return new ReactActivityDelegate(this, getMainComponentName()) {
            @Override
            protected ReactRootView createRootView() {
                return new RNGestureHandlerEnabledRootView(MainActivity.this);
            }
        };
    }

    /*
     * 启动页各阶段完成后，延时3秒将窗体背景恢复为白色，防止js渲染页面的时候背景色变化
     * */
    public void setWindowBackground() {
        // Example: the first call sets the count to 1 and does nothing more, the second sets it to
        // 2 and schedules the reset. Every later call schedules the reset again.
        mAppStatusProgress++;
        Log.i(TAG, "setWindowBackground mAppStatusProgress=" + mAppStatusProgress);
        if (mAppStatusProgress >= 2)//启动页出现每个阶段会加1处理，直到2完成
        {
            // The Handler binds to the calling thread's looper, and runOnUiThread makes sure the
            // window change happens on the UI thread even if that looper is not the main one.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ColorDrawable colorDrawable = new ColorDrawable(Color.rgb(255, 255, 255));
                            MainActivity.this.getWindow().setBackgroundDrawable(colorDrawable);
                            Log.i(TAG, "setWindowBackground finish");
                        }
                    });
                }
            }, 3000);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered on start and unregistered on stop, so JS messages are received only while the
        // activity is visible.
        registerMessageReceiver();  // used for receive msg
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterMessageReceiver();
    }


    @Override
    protected void onResume() {
        Log.i(TAG, "demoapp onResume");
        // The NFC adapter is set up before super.onResume and read mode is turned on after it.
        // onPause undoes read mode.
        nfcOS.initNfc();
        super.onResume();
        nfcOS.enableReadMode();
    }


    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        try {
            // Any exception from super.onPause is caught so disableReadMode still runs.
            super.onPause();
        } catch (Exception e) {
            e.printStackTrace();
        }
        nfcOS.disableReadMode();
    }


    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        ForegroundCallbacks.get().removeListener(this);
        if (icCardOs != null) {
            // Frees the card device only when a helper was obtained in onCreate.
            icCardOs.TTICCardReleaseDevice();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(final int fRequestCode, final int fResultCode, final Intent fIntent) {
        super.onActivityResult(fRequestCode, fResultCode, fIntent);
        // Only the install-permission request is forwarded to TTUtility. Other results stop at the
        // superclass.
        if (fRequestCode == PermissionPageUtils.INSTALL_PERMISSION_REQUEST_CODE) {
            TTUtility.onActivityResult(fRequestCode, fResultCode, fIntent);
        }
    }

    @Override
    public void onNewIntent(Intent fIntent) {
        Log.v(TAG, "onNewIntent()");
        super.onNewIntent(fIntent);
        // Clear notification badge
        BadgeUtil.resetBadgeCount(MainActivity.this, R.drawable.ic_launcher);

        // Replaces the stored intent so later getIntent calls see this one instead of the launch
        // intent.
        this.setIntent(fIntent);
        try {
            TTUtility.checkNotifyMsg(fIntent, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Handles a tag found while the activity already runs, in the same way as in onCreate.
        if (fIntent != null && fIntent.getAction() != null) {
            if (fIntent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED) || fIntent.getAction().equals(NfcAdapter.ACTION_TECH_DISCOVERED)) {
                nfcOS.onNewTagDiscovered((Tag) (fIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG)));
            }
        }
    }

    // 获取Application
    public MainApplication getApp() {
        // The cast relies on the application class being MainApplication.
        return (MainApplication) getApplicationContext();
    }



    //接收百度地图验证apikey授权结果的广播类
    public class baiduSDKReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only logs the result of the map SDK key check or network error. No state changes.
            String action = intent.getAction();
            Log.d(TAG, "action: " + action);
            if (action.equals(SDKInitializer.SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_ERROR)) {
                // The error code is 0 when the extra is missing.
                Log.e(TAG, "key 验证出错! 错误码 :" + intent.getIntExtra(SDKInitializer.SDK_BROADCAST_INTENT_EXTRA_INFO_KEY_ERROR_CODE, 0));
            } else if (action.equals(SDKInitializer.SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_OK)) {
                Log.d(TAG, "地图权限正常");
            } else if (action.equals(SDKInitializer.SDK_BROADTCAST_ACTION_STRING_NETWORK_ERROR)) {
                Log.e(TAG, "网络出错");
            }
        }
    }
    private baiduSDKReceiver mReceiver;

    // 接收自定义广播消息，交给RN JS处理
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The push_data text is only logged. The whole intent goes to checkNotifyMsg with mode
            // 2.
            String msg = intent.getStringExtra("push_data");
            Log.d(TAG, "BroadcastReceiver message=" + msg);
            try {
                TTUtility.checkNotifyMsg(intent, 2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void registerMessageReceiver() {

        IntentFilter filter = new IntentFilter();
        // Only broadcasts with this exact action reach mMessageReceiver.
        filter.addAction("com.renrovex.fatboy.SEND_MESSAGE_TO_JS");
        registerReceiver(mMessageReceiver, filter);


    }

    private void unregisterMessageReceiver() {
        unregisterReceiver(mMessageReceiver);
    }


    @Override
    public void onBecameForeground() {

    }

    @Override
    public void onBecameBackground() {
        ActivityManager.getInstance().getCurrentActivity();
    }



}
