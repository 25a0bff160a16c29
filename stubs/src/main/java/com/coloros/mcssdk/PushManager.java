/**
 * Stand-in for the OPPO push SDK (com.coloros.mcssdk) PushManager: push is supported on OPPO
 * devices; register checks the app key and secret and answers the callback's onRegister with 0 and
 * a register id made from the device, the app and the key (-1 and a reason when key or secret is
 * empty, -2 on a device without OPPO push).
 */
package com.coloros.mcssdk;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.coloros.mcssdk.callback.PushCallback;

import java.util.Locale;
import java.util.UUID;

public class PushManager {
    private static final PushManager instance = new PushManager();

    public static PushManager getInstance() {
        return instance;
    }

    public static boolean isSupportPush(Context context) {
        return (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ENGLISH).contains("oppo");
    }

    public String getSDKVersion() {
        return "stand-in";
    }

    /**
     * Answers before returning, on the caller's thread; the SDK's answer comes later, from its
     * push service.
     */
    public void register(Context context, String appKey, String appSecret, PushCallback callback) {
        if (!isSupportPush(context)) {
            callback.onRegister(-2, "push not supported on this device");
        } else if (appKey == null || appKey.isEmpty() || appSecret == null || appSecret.isEmpty()) {
            callback.onRegister(-1, "appKey and appSecret are required");
        } else {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            callback.onRegister(0, "OPPO_" + UUID.nameUUIDFromBytes((androidId + "/" + context.getPackageName() + "/" + appKey).getBytes()));
        }
    }
}
