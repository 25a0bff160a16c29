/**
 * Stand-in for the Tencent IM SDK message element types (the two the app sends).
 */
package com.tencent.imsdk;

public enum TIMElemType {
    Text, Image
}
