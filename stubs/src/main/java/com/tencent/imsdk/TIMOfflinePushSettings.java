/**
 * Stand-in for the Tencent IM SDK account offline-push settings (kept per identifier by TIMServer).
 */
package com.tencent.imsdk;

import android.net.Uri;

public class TIMOfflinePushSettings {
    private boolean enabled = true;
    private Uri c2cSound;
    private Uri groupSound;
    private Uri videoSound;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setC2cMsgRemindSound(Uri uri) {
        c2cSound = uri;
    }

    public Uri getC2cMsgRemindSound() {
        return c2cSound;
    }

    public void setGroupMsgRemindSound(Uri uri) {
        groupSound = uri;
    }

    public Uri getGroupMsgRemindSound() {
        return groupSound;
    }

    public void setVideoSound(Uri uri) {
        videoSound = uri;
    }

    public Uri getVideoSound() {
        return videoSound;
    }
}
