// Stand-in for React Native's ReadableArray: a JavaScript array handed to native code.
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
    int size();

    boolean getBoolean(int index);

    double getDouble(int index);

    String getString(int index);

    ReadableType getType(int index);

    /** The array as plain Java values: nested maps as HashMaps, arrays as ArrayLists. */
    ArrayList<Object> toArrayList();
}
