/*
 * React Native module whose getRootPath returns the app's storage directory to JavaScript,
 * creating that directory first if it does not exist. It uses the Activity passed to its
 * constructor, not the current activity.
 */
package com.renrovex.react;

import android.app.Activity;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.renrovex.tools.InnerTools;
import com.renrovex.util.LogUtil;

import java.io.File;

public class TTFileSystem extends ReactContextBaseJavaModule {

    private static final String TAG = LogUtil.makeLogTag(TTFileSystem.class);
    private Activity mActivity;
    private ReactApplicationContext mReactContext;

    public TTFileSystem(ReactApplicationContext ctx, Activity activity) {
        super(ctx);
        mActivity=activity;
        mReactContext=ctx;
    }

    @ReactMethod
    public void getRootPath(ReadableMap params, Callback cb) {
        // The path is the storage path from InnerTools plus the package name; for example
        // "/storage/x" and "com.a.b" give "/storage/x/com.a.b".
        String rootPath = InnerTools.GetSDCardPath(mActivity)
                + "/" + mActivity.getPackageName();
        File rootDir = new File(rootPath);
        if(!rootDir.exists() || !rootDir.isDirectory()){
            // mkdirs also creates any missing parent directories.
            rootDir.mkdirs();
        }
        WritableMap rspMap = Arguments.createMap();
        rspMap.putInt("errCode",0);
        rspMap.putString("errMsg","");
        // A trailing slash is appended so that callers can add file names directly.
        rspMap.putString("rootPath",rootDir.getAbsolutePath() + "/");
        cb.invoke(rspMap);
    }

    @Override
    public String getName() {
        // Name the module is registered under for JavaScript.
        return "TTFileSystem";
    }

}
