/**
 * Stand-in for the Tencent IM SDK per-message offline-push settings: the text and extra data a
 * notification of this message carries.
 */
package com.tencent.imsdk;

public class TIMMessageOfflinePushSettings {
    private String descr;
    private final byte[] ext = new byte[0];

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public String getDescr() {
        return descr;
    }

    /**
     * Always empty here; the SDK lets a sender set it.
     */
    public byte[] getExt() {
        return ext;
    }
}
