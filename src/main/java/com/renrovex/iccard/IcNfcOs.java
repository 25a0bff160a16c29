package com.renrovex.iccard;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.garvivan.bleSdk.HexAscByteUtil;

import java.io.IOException;

/**
 * The phone's own NFC reader: IsoDep tags reach the activity by foreground dispatch, the last card's IsoDep
 * connection carries the APDUs, and tag and NFC on/off events go to JavaScript while they are listened to.
 */
public class IcNfcOs {
    private static final String TAG = "IcNfcOs";

    /** Sent for each tag while tags are listened to: {id: hex, isIsoDep: bool}. */
    private static final String EVENT_TAG_DISCOVERED = "TTNFCTagDiscovered";
    /** Sent when NFC is switched while its state is listened to: {state: NfcAdapter.STATE_*, isNFCOpen: bool}. */
    private static final String EVENT_STATUS_CHANGE = "TTNFCStatusChange";

    private final Activity mActivity;
    private final NfcAdapter mNfcAdapter;
    private PendingIntent mPendingIntent;
    private volatile IsoDep mIsoDep;
    private volatile ReactApplicationContext mListenContext;
    private BroadcastReceiver mStatusReceiver;

    public IcNfcOs(Activity activity) {
        mActivity = activity;
        mNfcAdapter = NfcAdapter.getDefaultAdapter(activity);
    }

    public boolean isSupporNfc() {
        return mNfcAdapter != null;
    }

    public boolean isNfcEnabled() {
        return mNfcAdapter != null && mNfcAdapter.isEnabled();
    }

    /** Prepares the intent that foreground dispatch hands tags to: the activity itself, on top. */
    public void initNfc() {
        // Built once and reused across enableReadMode calls.
        if (mNfcAdapter != null && mPendingIntent == null) {
            // SINGLE_TOP hands the tag to the running activity's onNewIntent instead of starting a
            // new one.
            Intent intent = new Intent(mActivity, mActivity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Mutable: NFC adds the tag to the intent.
            mPendingIntent = PendingIntent.getActivity(mActivity, 0, intent, PendingIntent.FLAG_MUTABLE);
        }
    }

    /** While the activity is in front, IsoDep tags come to it (onNewIntent) rather than to other apps. */
    public void enableReadMode() {
        if (mNfcAdapter != null && mPendingIntent != null) {
            // Only IsoDep tags are caught. Android allows this only while the activity is resumed,
            // so it belongs in onResume and disableReadMode in onPause.
            mNfcAdapter.enableForegroundDispatch(mActivity, mPendingIntent,
                    new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)},
                    new String[][]{{IsoDep.class.getName()}});
        }
    }

    public void disableReadMode() {
        if (mNfcAdapter != null) {
            mNfcAdapter.disableForegroundDispatch(mActivity);
        }
    }

    /** Keeps the tag's IsoDep connection for sendCommand and tells JavaScript of the tag while listening. */
    public void onNewTagDiscovered(Tag tag) {
        if (tag == null) {
            return;
        }
        // Only one connection is kept: the previous card's is closed even when the new tag has no
        // IsoDep, leaving mIsoDep null.
        IsoDep previous = mIsoDep;
        if (previous != null) {
            try {
                previous.close();
            } catch (IOException e) {
                Log.w(TAG, "close: " + e.getMessage());
            }
        }
        IsoDep isoDep = IsoDep.get(tag);
        if (isoDep != null) {
            try {
                isoDep.connect();
            } catch (IOException e) {
                Log.w(TAG, "connect: " + e.getMessage());
                // A failed connect leaves no card for sendCommand and the event reports isIsoDep
                // false.
                isoDep = null;
            }
        }
        mIsoDep = isoDep;

        // Read once, so a listener switched off meanwhile cannot make the event go to a null
        // context.
        ReactApplicationContext reactContext = mListenContext;
        if (reactContext != null) {
            WritableMap map = Arguments.createMap();
            map.putString("id", HexAscByteUtil.byteArr2HexStr(tag.getId()));
            map.putBoolean("isIsoDep", isoDep != null);
            emit(reactContext, EVENT_TAG_DISCOVERED, map);
        }
    }

    /** The card's reply to the APDU (data and status word), or null without a card or when it is lost. */
    public byte[] sendCommand(byte[] apdu) {
        IsoDep isoDep = mIsoDep;
        if (isoDep == null) {
            return null;
        }
        try {
            // Reconnects after a lost connection; a card that has left then throws and gives null.
            if (!isoDep.isConnected()) {
                isoDep.connect();
            }
            return isoDep.transceive(apdu);
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "sendCommand: " + e);
            return null;
        }
    }

    public void setIsListen(boolean isListen, ReactApplicationContext reactContext) {
        // Not listening drops the context, which stops the tag events.
        mListenContext = isListen ? reactContext : null;
    }

    public synchronized void setStatusListen(boolean isListen, final ReactApplicationContext reactContext) {
        Context appContext = mActivity.getApplicationContext();
        // Any earlier receiver goes first, so at most one is registered and a new context replaces
        // the old.
        if (mStatusReceiver != null) {
            appContext.unregisterReceiver(mStatusReceiver);
            mStatusReceiver = null;
        }
        if (isListen) {
            mStatusReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // An intent without the state counts as off.
                    int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
                    WritableMap map = Arguments.createMap();
                    map.putInt("state", state);
                    map.putBoolean("isNFCOpen", state == NfcAdapter.STATE_ON);
                    emit(reactContext, EVENT_STATUS_CHANGE, map);
                }
            };
            appContext.registerReceiver(mStatusReceiver, new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
        }
    }

    private static void emit(ReactApplicationContext reactContext, String eventName, WritableMap map) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, map);
    }
}
