/**
 * Stand-in for the Tencent IM SDK callback of a call that answers no value.
 */
package com.tencent.imsdk;

public interface TIMCallBack {
    void onError(int code, String desc);

    void onSuccess();
}
