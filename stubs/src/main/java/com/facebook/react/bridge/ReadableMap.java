// Stand-in for React Native's ReadableMap: a JavaScript object handed to native code.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
    boolean hasKey(String name);

    boolean getBoolean(String name);

    double getDouble(String name);

    /** The map as plain Java values: nested maps as HashMaps, arrays as ArrayLists. */
    HashMap<String, Object> toHashMap();
}
