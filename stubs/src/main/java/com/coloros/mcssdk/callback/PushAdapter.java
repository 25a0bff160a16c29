/**
 * Stand-in for the OPPO push SDK callback adapter: empty answers the app overrides.
 */
package com.coloros.mcssdk.callback;

public abstract class PushAdapter implements PushCallback {
    @Override
    public void onRegister(int responseCode, String registerID) {
    }
}
