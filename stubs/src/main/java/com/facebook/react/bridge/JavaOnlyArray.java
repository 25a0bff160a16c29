// Stand-in for React Native's JavaOnlyArray: an array backed by a plain Java list (no native bridge here).
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/**
 * Lacks equals and hashCode, so arrays with equal contents compare unequal, unlike React Native's
 * JavaOnlyArray.
 */
public class JavaOnlyArray implements WritableArray {
    private final List<Object> mBackingList = new ArrayList<>();

    /** A value as plain Java: maps and arrays are converted, other values are kept. */
    static Object toJava(Object value) {
        if (value instanceof ReadableMap) {
            return ((ReadableMap) value).toHashMap();
        } else if (value instanceof ReadableArray) {
            return ((ReadableArray) value).toArrayList();
        }
        return value;
    }

    @Override
    public int size() {
        return mBackingList.size();
    }

    @Override
    public boolean getBoolean(int index) {
        return (Boolean) mBackingList.get(index);
    }

    @Override
    public double getDouble(int index) {
        return ((Number) mBackingList.get(index)).doubleValue();
    }

    @Override
    public String getString(int index) {
        return (String) mBackingList.get(index);
    }

    @Override
    public ReadableType getType(int index) {
        return ReadableType.of(mBackingList.get(index));
    }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> list = new ArrayList<>();
        for (Object value : mBackingList) {
            list.add(toJava(value));
        }
        return list;
    }

    @Override
    public void pushBoolean(boolean value) {
        mBackingList.add(value);
    }

    @Override
    public void pushDouble(double value) {
        mBackingList.add(value);
    }

    @Override
    public void pushString(String value) {
        mBackingList.add(value);
    }

    @Override
    public void pushMap(ReadableMap map) {
        mBackingList.add(map);
    }

    @Override
    public String toString() {
        return mBackingList.toString();
    }
}
