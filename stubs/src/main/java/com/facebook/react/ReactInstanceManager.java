// Stand-in for React Native's ReactInstanceManager: one React instance, its ReactApplicationContext holding the
// native modules and view managers of its packages. No JavaScript engine runs here: the bundle is not loaded,
// and the JavaScript side (tests, the start) works through the context. It carries the host activity's
// lifecycle, results and intents to the context's listeners.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public class ReactInstanceManager {
    private final ReactApplicationContext mReactContext;

    public ReactInstanceManager(Context context, List<ReactPackage> packages) {
        // The context exists from construction here; React Native's getCurrentReactContext gives
        // null until its background start has made one.
        mReactContext = new ReactApplicationContext(context);
        for (ReactPackage reactPackage : packages) {
            mReactContext.addNativeModules(reactPackage.createNativeModules(mReactContext));
            mReactContext.addViewManagers(reactPackage.createViewManagers(mReactContext));
        }
    }

    public ReactApplicationContext getCurrentReactContext() {
        return mReactContext;
    }

    public void onHostCreate(Activity activity) {
        mReactContext.onHostCreate(activity);
    }

    public void onHostResume(Activity activity) {
        mReactContext.onHostResume(activity);
    }

    public void onHostPause(Activity activity) {
        if (activity == mReactContext.getCurrentActivity()) {
            mReactContext.onHostPause();
        }
    }

    public void onHostDestroy(Activity activity) {
        if (activity == mReactContext.getCurrentActivity()) {
            mReactContext.onHostDestroy();
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        mReactContext.onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onNewIntent(Intent intent) {
        mReactContext.onNewIntent(intent);
    }
}
