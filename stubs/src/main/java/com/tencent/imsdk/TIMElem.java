/**
 * Stand-in for the Tencent IM SDK message element.
 */
package com.tencent.imsdk;

public abstract class TIMElem {
    private final TIMElemType type;

    TIMElem(TIMElemType type) {
        this.type = type;
    }

    public TIMElemType getType() {
        return type;
    }
}
