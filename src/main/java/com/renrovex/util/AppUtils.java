/*
 * Reports the installed app's name by passing the context straight to
 * NativeDownLoadService.getApplicationName.
 */
package com.renrovex.util;

import android.content.Context;

import com.renrovex.service.NativeDownLoadService;

/**
 * Facts about the installed application.
 */
public class AppUtils {

    public static String getAppName(Context context) {
        return NativeDownLoadService.getApplicationName(context);
    }
}
