// Stand-in for React Native's NativeModule: a native module offered to JavaScript under its name.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
