/**
 * Stand-in for the Tencent IM SDK user-status listener (see TIMUserConfig).
 */
package com.tencent.imsdk;

public interface TIMUserStatusListener {
    void onForceOffline();

    void onUserSigExpired();
}
