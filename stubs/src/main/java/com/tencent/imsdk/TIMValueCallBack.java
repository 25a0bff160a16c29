/**
 * Stand-in for the Tencent IM SDK callback of a call that answers a value.
 */
package com.tencent.imsdk;

public interface TIMValueCallBack<T> {
    void onError(int code, String desc);

    void onSuccess(T value);
}
