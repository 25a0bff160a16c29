/**
 * Stand-in for the vivo push SDK PushClient: initialize reads the app's com.vivo.push.app_id and
 * com.vivo.push.api_key manifest meta-data; push is supported on vivo devices. turnOnPush answers
 * the listener (0; 101 unsupported device; 102 not initialized or meta-data missing) and then
 * broadcasts a reg id made from the device and the app id to the app's
 * OpenClientPushMessageReceiver.
 */
package com.vivo.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import java.util.Locale;
import java.util.UUID;

public class PushClient {
    private static PushClient instance;
    private final Context context;
    private String appId;
    private String apiKey;

    private PushClient(Context context) {
        this.context = context;
    }

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) {
            instance = new PushClient(context.getApplicationContext());
        }
        return instance;
    }

    public void initialize() {
        try {
            Bundle meta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (meta != null) {
                appId = meta.getString("com.vivo.push.app_id");
                apiKey = meta.getString("com.vivo.push.api_key");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public boolean isSupport() {
        return (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ENGLISH).contains("vivo");
    }

    public void turnOnPush(IPushActionListener listener) {
        if (!isSupport()) {
            listener.onStateChanged(101);
            return;
        }
        if (appId == null || appId.isEmpty() || apiKey == null || apiKey.isEmpty()) {
            listener.onStateChanged(102);
            return;
        }
        listener.onStateChanged(0);
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The reg id is made on the device from the Android ID, the package and the app id; the
        // real vivo SDK gets it from the vivo push service.
        String regId = UUID.nameUUIDFromBytes((androidId + "/" + context.getPackageName() + "/" + appId).getBytes())
                .toString().replace("-", "");
        Intent intent = new Intent("com.vivo.pushclient.action.RECEIVE").setPackage(context.getPackageName());
        intent.putExtra("type", "regId");
        intent.putExtra("regId", regId);
        context.sendBroadcast(intent);
    }
}
