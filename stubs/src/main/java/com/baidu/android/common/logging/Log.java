// Stand-in for Baidu's logging class (com.baidu.android.common.logging.Log, not served): hands each line on
// to android.util.Log.
package com.baidu.android.common.logging;

public class Log {

    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }

    public static int i(String tag, String msg) {
        return android.util.Log.i(tag, msg);
    }
}
