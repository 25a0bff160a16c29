// Stand-in for React Native's Arguments: makes the maps and arrays handed to JavaScript, here plain Java ones.
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }
}
