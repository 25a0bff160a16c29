// Stand-in for React Native's WritableArray: a JavaScript array that native code fills.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {

    void pushBoolean(boolean value);

    void pushDouble(double value);

    void pushString(String value);

    void pushMap(ReadableMap map);
}
