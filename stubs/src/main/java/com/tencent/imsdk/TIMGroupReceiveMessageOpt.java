/**
 * Stand-in for the Tencent IM SDK group receive options of an offline-push notification.
 */
package com.tencent.imsdk;

public enum TIMGroupReceiveMessageOpt {
    ReceiveAndNotify, NotReceive, ReceiveNotNotify
}
