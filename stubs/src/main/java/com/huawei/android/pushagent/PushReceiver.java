/**
 * Stand-in for the Huawei Push 2.x SDK receiver base: the events a push-server broadcast can carry
 * (see api.PushEventReceiver for the broadcasts themselves).
 */
package com.huawei.android.pushagent;

import android.content.BroadcastReceiver;

public abstract class PushReceiver extends BroadcastReceiver {
    public enum Event {
        NOTIFICATION_OPENED, NOTIFICATION_CLICK_BTN, PLUGINRSP
    }
}
