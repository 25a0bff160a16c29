/*
 * On each broadcast, asks NetworkUtils whether the active network is connected, and logs its type
 * at info level or the disconnection at error level.
 */
package com.renrovex.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Registered by MainApplication for android.net.conn.CONNECTIVITY_CHANGE; logs the network state
 * after each change.
 */
public class ConnectionReceiver extends BroadcastReceiver {
    private static final String TAG = LogUtil.makeLogTag(ConnectionReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's extras are not read; the state is queried again from the system.
        if (NetworkUtils.isNetworkAvailable(context)) {
            Log.i(TAG, "network connected: " + NetworkUtils.getNetworkType(context));
        } else {
            Log.e(TAG, "network disconnected");
        }
    }
}
