// Stand-in for React Native's ReactNativeHost: says which packages and bundle make the app's React instance,
// and makes that instance on first use.
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
    private final Application mApplication;
    private ReactInstanceManager mReactInstanceManager;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    public synchronized ReactInstanceManager getReactInstanceManager() {
        if (mReactInstanceManager == null) {
            mReactInstanceManager = new ReactInstanceManager(mApplication, getPackages(), getJSSource());
        }
        return mReactInstanceManager;
    }

    /** The bundle the instance would run: the dev server's main module, a downloaded file or the packaged one. */
    private String getJSSource() {
        if (getUseDeveloperSupport()) {
            return getJSMainModuleName();
        }
        String bundleFile = getJSBundleFile();
        return bundleFile != null ? bundleFile : "assets://" + getBundleAssetName();
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();

    protected String getJSBundleFile() {
        return null;
    }

    protected String getBundleAssetName() {
        return "index.android.bundle";
    }

    protected String getJSMainModuleName() {
        return "index.android";
    }
}
