/**
 * Stand-in for the Tencent IM SDK's TIMManager: the client of the in-process message server
 * (TIMServer). Login is a plain sign-in: any non-empty identifier and userSig, once init ran and
 * the device has a network. The connection listener follows the device network (onConnected at
 * login and when the network comes back, onDisconnected when it goes); messages that arrive while
 * disconnected reach the message listeners on reconnecting. A message that arrives while no
 * activity of the app is resumed also goes to the offline-push listener when offline push is
 * enabled. Callbacks are answered on the calling thread.
 */
package com.tencent.imsdk;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * getVersion answers a fixed text rather than the SDK's version string. setOfflinePushToken only
 * records the token, and nothing ever pushes through it, unlike the SDK, whose server sends
 * offline pushes by way of the vendor registered with that token.
 */
public class TIMManager {
    private static final TIMManager instance = new TIMManager();

    private final List<TIMMessageListener> messageListeners = new CopyOnWriteArrayList<>();
    private final List<TIMMessage> pending = new ArrayList<>();
    private TIMOfflinePushListener offlinePushListener;
    private TIMUserConfig userConfig;
    private TIMSdkConfig sdkConfig;
    private Context context;
    private String identifier;
    private boolean connected;
    private boolean inForeground = true;

    private TIMManager() {
    }

    public static TIMManager getInstance() {
        return instance;
    }

    public String getVersion() {
        return "stand-in";
    }

    public void init(Context ctx, TIMSdkConfig config) {
        sdkConfig = config;
        if (context == ctx.getApplicationContext()) {
            return;
        }
        // A first init, or one from a new application (a new process): bind to it.
        context = ctx.getApplicationContext();
        inForeground = true;
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                onNetworkChanged();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityResumed(Activity activity) {
                    inForeground = true;
                }

                public void onActivityPaused(Activity activity) {
                    inForeground = false;
                }

                public void onActivityCreated(Activity activity, Bundle state) {
                }

                public void onActivityStarted(Activity activity) {
                }

                public void onActivityStopped(Activity activity) {
                }

                public void onActivitySaveInstanceState(Activity activity, Bundle state) {
                }

                public void onActivityDestroyed(Activity activity) {
                }
            });
        }
    }

    public void setUserConfig(TIMUserConfig config) {
        userConfig = config;
    }

    public void addMessageListener(TIMMessageListener listener) {
        messageListeners.add(listener);
    }

    public void setOfflinePushListener(TIMOfflinePushListener listener) {
        offlinePushListener = listener;
    }

    public void login(String id, String userSig, TIMCallBack callback) {
        if (sdkConfig == null || sdkConfig.sdkAppId <= 0) {
            callback.onError(TIMServer.ERR_NOT_INIT, "sdk not initialized");
        } else if (id == null || id.isEmpty() || userSig == null || userSig.isEmpty()) {
            callback.onError(TIMServer.ERR_PARAM, "identifier and userSig are required");
        } else if (!isNetworkConnected()) {
            callback.onError(TIMServer.ERR_NETWORK, "network unavailable");
        } else {
            identifier = id;
            connected = true;
            pending.clear();
            if (userConfig != null && userConfig.connListener != null) {
                userConfig.connListener.onConnected();
            }
            callback.onSuccess();
        }
    }

    public void logout(TIMCallBack callback) {
        if (identifier == null) {
            callback.onError(TIMServer.ERR_NOT_LOGIN, "not logged in");
            return;
        }
        identifier = null;
        connected = false;
        pending.clear();
        callback.onSuccess();
    }

    /** The logged-in identifier's conversation with peer; null when signed out. */
    public TIMConversation getConversation(TIMConversationType type, String peer) {
        if (identifier == null || type == null || type == TIMConversationType.Invalid || peer == null) {
            return null;
        }
        return TIMServer.conversation(identifier, type, peer);
    }

    public void setOfflinePushSettings(TIMOfflinePushSettings settings) {
        if (identifier != null && settings != null) {
            TIMServer.setPushSettings(identifier, settings);
        }
    }

    public void getOfflinePushSettings(TIMValueCallBack<TIMOfflinePushSettings> callback) {
        if (identifier == null) {
            callback.onError(TIMServer.ERR_NOT_LOGIN, "not logged in");
            return;
        }
        callback.onSuccess(TIMServer.pushSettings(identifier));
    }

    public void setOfflinePushToken(TIMOfflinePushToken token, TIMCallBack callback) {
        if (identifier == null) {
            callback.onError(TIMServer.ERR_NOT_LOGIN, "not logged in");
        } else if (token == null || token.bussId <= 0 || token.token == null || token.token.isEmpty()) {
            callback.onError(TIMServer.ERR_PARAM, "bussId and token are required");
        } else {
            TIMServer.setPushToken(identifier, token);
            callback.onSuccess();
        }
    }

    String identifier() {
        return identifier;
    }

    boolean isConnected() {
        return connected;
    }

    Context context() {
        return context;
    }

    /** A message for the logged-in identifier, from TIMServer. */
    void receive(TIMMessage msg) {
        if (!inForeground && offlinePushListener != null && TIMServer.pushSettings(identifier).isEnabled()) {
            offlinePushListener.handleNotification(new TIMOfflinePushNotification(msg));
        }
        if (!connected) {
            pending.add(msg);
            return;
        }
        notifyListeners(Collections.singletonList(msg));
    }

    void signOut(String id, boolean userSigExpired) {
        if (identifier == null || !identifier.equals(id)) {
            return;
        }
        identifier = null;
        connected = false;
        pending.clear();
        if (userConfig != null && userConfig.userStatusListener != null) {
            if (userSigExpired) {
                userConfig.userStatusListener.onUserSigExpired();
            } else {
                userConfig.userStatusListener.onForceOffline();
            }
        }
    }

    private void notifyListeners(List<TIMMessage> msgs) {
        for (TIMMessageListener listener : messageListeners) {
            if (listener.onNewMessages(msgs)) {
                break;
            }
        }
    }

    private void onNetworkChanged() {
        boolean now = isNetworkConnected();
        if (identifier == null || now == connected) {
            return;
        }
        connected = now;
        TIMConnListener listener = userConfig != null ? userConfig.connListener : null;
        if (!now) {
            if (listener != null) {
                listener.onDisconnected(TIMServer.ERR_NETWORK, "network unavailable");
            }
            return;
        }
        if (listener != null) {
            listener.onConnected();
        }
        List<TIMMessage> missed = new ArrayList<>(pending);
        pending.clear();
        if (!missed.isEmpty()) {
            notifyListeners(missed);
        }
    }

    private boolean isNetworkConnected() {
        ConnectivityManager manager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
