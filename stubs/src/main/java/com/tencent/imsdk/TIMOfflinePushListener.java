/**
 * Stand-in for the Tencent IM SDK offline-push listener: called for each message that arrives
 * while the app has no activity in front (see TIMManager).
 */
package com.tencent.imsdk;

public interface TIMOfflinePushListener {
    void handleNotification(TIMOfflinePushNotification notification);
}
