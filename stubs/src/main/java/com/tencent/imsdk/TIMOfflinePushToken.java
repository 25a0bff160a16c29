/**
 * Stand-in for the Tencent IM SDK vendor push token: the vendor's registration id and the business
 * id under which the IM server pushes to that vendor.
 */
package com.tencent.imsdk;

public class TIMOfflinePushToken {
    final long bussId;
    String token;

    public TIMOfflinePushToken(long bussId, String token) {
        this.bussId = bussId;
        this.token = token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
