/**
 * Stand-in for the Tencent IM SDK message status.
 */
package com.tencent.imsdk;

public enum TIMMessageStatus {
    Sending, SendSucc, SendFail
}
