/**
 * Stand-in for the OPPO push SDK callback of a registration.
 */
package com.coloros.mcssdk.callback;

public interface PushCallback {
    void onRegister(int responseCode, String registerID);
}
