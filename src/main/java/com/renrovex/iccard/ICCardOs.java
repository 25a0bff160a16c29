package com.renrovex.iccard;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.garvivan.bleSdk.HexAscByteUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The Bluetooth IC card reader: finds readers by Bluetooth discovery, connects one by its address over an RFCOMM
 * (serial port) socket and speaks BlueToothCommunication's protocol to it. The reader's calls block, so they run
 * one after another on a worker thread, and the results go to the callers' callbacks or, for found readers, cards
 * found by the scan and a dropped reader, to JavaScript as events.
 */
public class ICCardOs {
    private static final String TAG = "ICCardOs";

    /** The Serial Port Profile, the reader's service. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** The reader's card slot for APDUs (ICC_Reader_Application_HID's command type). */
    private static final byte CARD_SLOT = 0x01;
    /** How long the reader's PIN pad waits for the holder, in seconds. */
    private static final int PIN_TIMEOUT_SECONDS = 30;
    /** Milliseconds between card scans when no interval is set. */
    private static final int DEFAULT_SCAN_INTERVAL = 1000;
    /** The reader's screen takes GBK text, at most this many bytes. */
    private static final Charset SCREEN_CHARSET = Charset.forName("GBK");
    private static final int SCREEN_MAX_BYTES = 250;

    /** {deviceId, name, rssi} for each reader that the search finds. */
    private static final String EVENT_DEVICE_FOUND = "TTICCardDeviceFound";
    /** {deviceId, isConnected: false} when the connected reader drops, if enableDeviceStatusNotify asked for it. */
    private static final String EVENT_DEVICE_STATUS = "TTICCardDeviceStatusChange";
    /** {hasCard, atr} when the card scan finds a card. */
    private static final String EVENT_CARD_STATUS = "TTICCardStatusChange";

    /** Scan for a card on the reader every ScanCardTimeInterval milliseconds (TTICCard.setScanCard). */
    public volatile boolean isListenCard;
    public volatile int ScanCardTimeInterval;

    private final Context mContext;
    private final BluetoothAdapter mAdapter;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile ReactContext mReactContext;
    private volatile boolean mNotifyDisconnect;
    private BroadcastReceiver mSearchReceiver;
    private ScheduledExecutorService mWorker;

    // Touched on the worker thread only.
    private BluetoothSocket mSocket;
    private BlueToothCommunication mComm;
    private String mDeviceId;
    private byte[] mAtr;
    private boolean mScanning;

    public interface SendAPDUListener {
        /** statusBytes is the status word (SW1 SW2) and dataBytes the rest of the reply; both null on an error. */
        void onReceiveData(int errCode, String errMsg, byte[] statusBytes, byte[] dataBytes);
    }

    public ICCardOs(Context ctx, Activity act) {
        mContext = ctx.getApplicationContext();
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /** TTICCard keeps the choice between NFC and the reader; the reader itself has one way to connect. */
    public void setICCardConnectMode(int mode) {
    }

    /** Discovers Bluetooth devices for timeout milliseconds (until stopped when 0), each one an event. */
    public synchronized void TTICCardSearchDevice(int timeout, ReactApplicationContext rc) {
        mReactContext = rc;
        if (mAdapter == null) {
            return;
        }
        // Stops any earlier search first, so only one receiver is registered and an old timeout
        // cannot end this search.
        TTICCardStopSearchDevice();
        mSearchReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) {
                    return;
                }
                WritableMap map = Arguments.createMap();
                map.putString("deviceId", device.getAddress());
                map.putString("name", device.getName());
                // A device without an RSSI extra reports Short.MIN_VALUE, -32768.
                map.putInt("rssi", intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE));
                emit(EVENT_DEVICE_FOUND, map);
            }
        };
        // Registered before discovery starts, so no early ACTION_FOUND is missed.
        mContext.registerReceiver(mSearchReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        mAdapter.startDiscovery();
        if (timeout > 0) {
            // mStopSearch runs on the main thread; stopping removes it, so a stale timeout never
            // fires later.
            mMainHandler.postDelayed(mStopSearch, timeout);
        }
    }

    private final Runnable mStopSearch = new Runnable() {
        @Override
        public void run() {
            TTICCardStopSearchDevice();
        }
    };

    /**
     * Synchronized with the search, which it also runs from the main thread's timeout.
     */
    public synchronized void TTICCardStopSearchDevice() {
        mMainHandler.removeCallbacks(mStopSearch);
        if (mSearchReceiver != null) {
            // Unregistering a receiver that is not registered throws, so it is done once and the
            // field cleared.
            mContext.unregisterReceiver(mSearchReceiver);
            mSearchReceiver = null;
        }
        if (mAdapter != null) {
            mAdapter.cancelDiscovery();
        }
    }

    public void TTICCardConnectDevice(int type, final String deviceId, final Callback cb) {
        worker().execute(new Runnable() {
            @Override
            public void run() {
                // One reader at a time: the old link and its drop receiver go before the new one.
                closeLink();
                if (mAdapter == null) {
                    reply(cb, StatusCode.IFD_ConnectError, "设备不支持蓝牙");
                    return;
                }
                // Discovery slows the connection down.
                mAdapter.cancelDiscovery();
                BluetoothSocket socket = null;
                try {
                    // A malformed address throws IllegalArgumentException, a missing Bluetooth
                    // permission SecurityException, and connect blocks until it succeeds or throws
                    // IOException.
                    socket = mAdapter.getRemoteDevice(deviceId).createRfcommSocketToServiceRecord(SPP_UUID);
                    socket.connect();
                    // The fields are set only after connect succeeded, so linkUp stays false on
                    // any failure.
                    mComm = new BlueToothCommunication(socket.getInputStream(), socket.getOutputStream());
                    mSocket = socket;
                    mDeviceId = deviceId;
                    // Registered only here, once the link is up; closeLink unregisters it only
                    // when mSocket is set, so the two stay paired.
                    mContext.registerReceiver(mAclReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
                    reply(cb, StatusCode.OK_DLL, "成功");
                } catch (IOException | IllegalArgumentException | SecurityException e) {
                    Log.w(TAG, "connect " + deviceId + ": " + e);
                    closeQuietly(socket);
                    reply(cb, StatusCode.IFD_ConnectError, "连接失败");
                }
            }
        });
    }

    public void TTICCardDisconnectDevice(final Callback cb) {
        worker().execute(new Runnable() {
            @Override
            public void run() {
                closeLink();
                reply(cb, StatusCode.OK_DLL, "成功");
            }
        });
    }

    /** {isConnected, and while the reader answers: deviceId, version}. */
    public void TTICCardGetDeviceStatus(final Callback cb) {
        worker().execute(new Runnable() {
            @Override
            public void run() {
                WritableMap map = result(StatusCode.OK_DLL, "成功");
                byte[] resp = new byte[2048];
                // The reply ends in two status bytes: ret 12 gives 10 bytes of version text. Under
                // 2 counts as not connected.
                int ret = linkUp() ? mComm.readVersionInformation(resp) : -1;
                map.putBoolean("isConnected", ret >= 2);
                if (ret >= 2) {
                    map.putString("deviceId", mDeviceId);
                    map.putString("version", new String(resp, 0, ret - 2, StandardCharsets.US_ASCII).trim());
                }
                cb.invoke(map);
            }
        });
    }

    /** Powers the card on ({hasCard, atr}); without a callback it starts the card scan that setScanCard asked for. */
    public void TTICCardConnectCard(final Callback cb) {
        worker().execute(new Runnable() {
            @Override
            public void run() {
                // With no callback this starts the scan; mScanning keeps a second call from
                // starting another chain of scans.
                if (cb == null) {
                    if (!mScanning) {
                        mScanning = true;
                        // The first scan runs now, on the worker, and then reschedules itself.
                        mCardScan.run();
                    }
                    return;
                }
                if (!linkUp()) {
                    reply(cb, StatusCode.IFD_UnConnected);
                    return;
                }
                int ret = powerOn();
                if (ret < 0) {
                    reply(cb, code(ret));
                } else {
                    cb.invoke(cardStatus(result(StatusCode.OK_DLL, "成功")));
                }
            }
        });
    }

    /** While isListenCard, looks for a card at each interval until one is powered on, and tells JavaScript. */
    private final Runnable mCardScan = new Runnable() {
        @Override
        public void run() {
            // Clearing isListenCard ends the chain at the next tick, and mScanning is reset so a
            // later call can start it again.
            if (!isListenCard) {
                mScanning = false;
                return;
            }
            // Powers on only while no card is held, so a card is reported once until it is let go
            // or the reader drops.
            if (linkUp() && mAtr == null && powerOn() >= 0) {
                emit(EVENT_CARD_STATUS, cardStatus(Arguments.createMap()));
            }
            int interval = ScanCardTimeInterval > 0 ? ScanCardTimeInterval : DEFAULT_SCAN_INTERVAL;
            // Rescheduled on the worker, so scans never overlap other reader calls.
            worker().schedule(this, interval, TimeUnit.MILLISECONDS);
        }
    };

    /** The reader has no power-off command: the card is let go here, and APDUs wait for the next power-on. */
    public void TTICCardDisconnectCard(final Callback cb) {
        worker().execute(new Runnable() {
            @Override
            public void run() {
                // Nothing is sent to the reader; only the held ATR is forgotten.
                mAtr = null;
                reply(cb, StatusCode.OK_DLL, "成功");
            }
        });
    }

    /** The card as last powered on: {hasCard, atr}. */
    public void TTICCardGetCardStatus(final Callback cb) {
        worker().execute(new Runnable() {
            @Override
            public void run() {
                if (linkUp()) {
                    cb.invoke(cardStatus(result(StatusCode.OK_DLL, "成功")));
                } else {
                    reply(cb, StatusCode.IFD_UnConnected);
                }
            }
        });
    }

    public void TTICCardSendAPDU(final String apdu, final SendAPDUListener listener) {
        worker().execute(new Runnable() {
            @Override
            public void run() {
                int ret;
                byte[] resp = new byte[1024];
                if (!linkUp()) {
                    ret = StatusCode.IFD_UnConnected;
                } else if (mAtr == null) {
                    ret = StatusCode.IFD_ICC_NoPower;
                } else {
                    try {
                        ret = mComm.ICC_Reader_Application_HID(CARD_SLOT, apdu, resp);
                    } catch (NumberFormatException e) {
                        listener.onReceiveData(StatusCode.ERROR_PARAMENT, "参数异常", null, null);
                        return;
                    }
                    // 0 or 1 bytes cannot hold SW1 SW2, so such a reply counts as no answer from
                    // the card.
                    if (ret >= 0 && ret < 2) {
                        ret = StatusCode.IFD_ICC_NoResponse;
                    }
                    if (ret < 0) {
                        // Whatever failed, the card has to be powered on again.
                        mAtr = null;
                    }
                }
                if (ret < 0) {
                    int code = code(ret);
                    listener.onReceiveData(code, message(code), null, null);
                } else {
                    // With ret 6, data is resp[0..4) and the status word resp[4..6).
                    listener.onReceiveData(StatusCode.OK_DLL, "成功",
                            Arrays.copyOfRange(resp, ret - 2, ret), Arrays.copyOf(resp, ret - 2));
                }
            }
        });
    }

    /** Shows the message on the reader's screen; mode and time go to the reader as they are. */
    public void TTShowMessage(final String message, final int mode, final int time, final Callback cb) {
        worker().execute(new Runnable() {
            @Override
            public void run() {
                // A null message is sent as empty text. The limit is in GBK bytes, so about 125
                // Chinese characters fit.
                byte[] text = message == null ? new byte[0] : message.getBytes(SCREEN_CHARSET);
                if (!linkUp()) {
                    reply(cb, StatusCode.IFD_UnConnected);
                } else if (text.length > SCREEN_MAX_BYTES) {
                    reply(cb, StatusCode.ERROR_LEN, "消息过长");
                } else {
                    screenResult(cb, mComm.screenControl(mode, time, text, text.length, new byte[256]));
                }
            }
        });
    }

    public void TTClearScreen(final int time, final Callback cb) {
        worker().execute(new Runnable() {
            @Override
            public void run() {
                if (linkUp()) {
                    screenResult(cb, mComm.clearMiniPayScreen(time, new byte[256]));
                } else {
                    reply(cb, StatusCode.IFD_UnConnected);
                }
            }
        });
    }

    /** SendData's answers: 0 done, -1 no answer, -2 refused by the reader. */
    private void screenResult(Callback cb, int ret) {
        if (ret == 0) {
            reply(cb, StatusCode.OK_DLL, "成功");
        } else if (ret == -1) {
            reply(cb, StatusCode.ERROR_RECV);
        } else {
            reply(cb, StatusCode.ERROR_HANDLE);
        }
    }

    /** When isCall, a reader that drops is told to JavaScript. */
    public void TTICCardSetDeviceAutoDisconnectIsCall(boolean isCall, ReactApplicationContext rc) {
        mReactContext = rc;
        mNotifyDisconnect = isCall;
    }

    /** Whether the phone can use a reader at all: it has Bluetooth. */
    public void TTICCardDeviceIsSupport(Callback cb) {
        // Answered at once, off the worker, since it only asks whether the phone has a Bluetooth
        // adapter.
        if (cb != null) {
            WritableMap map = result(StatusCode.OK_DLL, "");
            map.putBoolean("isSupport", mAdapter != null);
            cb.invoke(map);
        }
    }

    /** The PIN typed on the reader's pad, in plain text: {password}. */
    public void getPlainTextPassword(final Callback cb) {
        worker().execute(new Runnable() {
            @Override
            public void run() {
                if (!linkUp()) {
                    reply(cb, StatusCode.IFD_UnConnected);
                    return;
                }
                byte[] resp = new byte[256];
                int ret = mComm.ICC_Reader_GetPass_HID(0, 0, PIN_TIMEOUT_SECONDS, resp);
                if (ret < 0) {
                    reply(cb, StatusCode.ERROR_HANDLE, "密码输入失败");
                } else {
                    WritableMap map = result(StatusCode.OK_DLL, "成功");
                    // ret is the number of PIN bytes the reader returned, read as ASCII.
                    map.putString("password", new String(resp, 0, ret, StandardCharsets.US_ASCII));
                    cb.invoke(map);
                }
            }
        });
    }

    public void TTICCardReleaseDevice() {
        TTICCardStopSearchDevice();
        // Cleared first, so a scan still queued ends instead of rescheduling.
        isListenCard = false;
        synchronized (this) {
            if (mWorker != null) {
                // Queued before shutdown, which still runs queued tasks, so the link closes on the
                // worker after every call already asked for.
                mWorker.execute(new Runnable() {
                    @Override
                    public void run() {
                        closeLink();
                    }
                });
                mWorker.shutdown();
                // A later call to worker() starts a new thread.
                mWorker = null;
            }
        }
    }

    /** A reader's link that Android reports lost ends here. */
    private final BroadcastReceiver mAclReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // The receiver runs on the main thread; the link's fields are touched only on the
            // worker. Drops of other devices are ignored.
            worker().execute(new Runnable() {
                @Override
                public void run() {
                    if (device != null && device.getAddress().equals(mDeviceId)) {
                        connectionLost();
                    }
                }
            });
        }
    };

    /** Whether a reader is connected; one whose stream has ended counts as lost. */
    private boolean linkUp() {
        if (mComm != null) {
            // The read thread ends when the reader's stream ends, which means the link is gone
            // even though no ACL event came.
            Thread reader = mComm.mReadThread;
            if (!reader.isAlive()) {
                connectionLost();
            }
        }
        // connectionLost clears mComm, so this reads it again.
        return mComm != null;
    }

    private void connectionLost() {
        // Kept before closeLink clears it, for the event.
        String deviceId = mDeviceId;
        closeLink();
        if (mNotifyDisconnect) {
            WritableMap map = Arguments.createMap();
            map.putString("deviceId", deviceId);
            map.putBoolean("isConnected", false);
            emit(EVENT_DEVICE_STATUS, map);
        }
    }

    private void closeLink() {
        // Without a socket nothing is connected and mAclReceiver is not registered, so there is
        // nothing to close or unregister.
        if (mSocket == null) {
            return;
        }
        mComm.closeDevice();
        try {
            // Ending the output ends the reader's side and so the read thread, also where closing the socket
            // leaves the streams open.
            mSocket.getOutputStream().close();
        } catch (IOException e) {
            Log.w(TAG, "close: " + e.getMessage());
        }
        closeQuietly(mSocket);
        mContext.unregisterReceiver(mAclReceiver);
        mSocket = null;
        mComm = null;
        mDeviceId = null;
        // The next reader's card has to be powered on again before APDUs.
        mAtr = null;
    }

    private static void closeQuietly(BluetoothSocket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.w(TAG, "close: " + e.getMessage());
            }
        }
    }

    private int powerOn() {
        byte[] resp = new byte[1024];
        int ret = mComm.PICC_Reader_pre_PowerOn(resp);
        // The ATR is the first ret bytes of the reply; a failed power-on drops the card that was
        // held.
        mAtr = ret < 0 ? null : Arrays.copyOf(resp, ret);
        return ret;
    }

    private WritableMap cardStatus(WritableMap map) {
        map.putBoolean("hasCard", mAtr != null);
        map.putString("atr", HexAscByteUtil.byteArr2HexStr(mAtr));
        return map;
    }

    /**
     * Synchronized with TTICCardReleaseDevice, so a call never gets an executor that is being shut
     * down and cleared.
     */
    private synchronized ScheduledExecutorService worker() {
        if (mWorker == null) {
            mWorker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, TAG);
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        return mWorker;
    }

    /** The transport's timeouts (-105, -110) as StatusCode's; the reader's codes are StatusCode's already. */
    private static int code(int ret) {
        return ret == -105 || ret == -110 ? StatusCode.ERROR_TIME : ret;
    }

    private static String message(int code) {
        switch (code) {
            case StatusCode.IFD_UnConnected:
                return "读卡器未连接";
            case StatusCode.IFD_ICC_NoPower:
                return "卡片未上电";
            case StatusCode.IFD_ICC_NoResponse:
                return "卡片无响应";
            case StatusCode.ERROR_TIME:
                return "读卡器响应超时";
            case StatusCode.IFD_TypeA_Find_Error:
            case StatusCode.IFD_TypeB_Find_Error:
                return "未找到卡片";
            default:
                return "读卡器操作失败";
        }
    }

    private static WritableMap result(int errCode, String errMsg) {
        WritableMap map = Arguments.createMap();
        map.putInt("errCode", errCode);
        map.putString("errMsg", errMsg);
        return map;
    }

    private static void reply(Callback cb, int errCode) {
        reply(cb, errCode, message(errCode));
    }

    private static void reply(Callback cb, int errCode, String errMsg) {
        if (cb != null) {
            cb.invoke(result(errCode, errMsg));
        }
    }

    /** To the React context given last, else the running app's. */
    private void emit(String eventName, WritableMap map) {
        ReactContext reactContext = mReactContext;
        // Events before any context was passed go to the running app's context, if it is a
        // ReactApplication and one is up.
        if (reactContext == null && mContext instanceof ReactApplication) {
            reactContext = ((ReactApplication) mContext).getReactNativeHost().getReactInstanceManager()
                    .getCurrentReactContext();
        }
        if (reactContext != null) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, map);
        }
    }
}
