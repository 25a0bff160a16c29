/**
 * Stand-in for the Tencent IM SDK image variants: the uploaded original, a thumbnail and a large
 * picture.
 */
package com.tencent.imsdk;

public enum TIMImageType {
    Original, Thumb, Large
}
