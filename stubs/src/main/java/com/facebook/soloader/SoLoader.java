// Stand-in for Facebook's SoLoader: React Native's native libraries (its JavaScript engine) are not loaded here.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    public static void init(Context context, boolean nativeExopackage) {
    }
}
