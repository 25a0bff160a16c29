/*
 * Registers the app's native modules and view managers with React Native. The package is built
 * with the hosting Activity and passes it on to the modules and view managers whose constructors
 * take one, while the rest receive only the React context.
 */
package com.renrovex.react;

import android.app.Activity;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ReactTTPackage implements ReactPackage {

    /**
     * Host Activity shared by every module and view manager that takes one; it is held for the
     * whole life of the package.
     */
    private Activity mCtx;
    public ReactTTPackage(Activity context) {
        mCtx = context;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds new module instances, except TTTIM, which is obtained from its
        // getInstance factory rather than a constructor.
        List<NativeModule> modules = new ArrayList<>(1);

        modules.add(new TTStorage(reactContext));
        modules.add(new TTUtility(reactContext, mCtx));
        modules.add(new TTWeChat(reactContext, mCtx));
        modules.add(new TTAudio(reactContext));
        modules.add(new TTICCard(reactContext, mCtx));
        modules.add(new TTImage(reactContext, mCtx));
        modules.add(new TTFileSystem(reactContext, mCtx));
        modules.add(new TTBaiduMapUtility(reactContext, mCtx));
        modules.add(new TTQRCode(reactContext, mCtx));
        modules.add(new TTContacts(reactContext));
        modules.add(TTTIM.getInstance(reactContext, mCtx));
        modules.add(new TTBDSSynthesizer(reactContext));
        modules.add(new TTLog(reactContext));
        modules.add(new TTImagePicker(reactContext, mCtx));
        modules.add(new TTChinaums(reactContext, mCtx));

        return modules;
    }

    /**
     * No JavaScript modules are contributed, so an empty immutable list is returned.
     */
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(
            ReactApplicationContext reactContext) {
        // The three view managers are created again on every call and returned as a fixed-size
        // list.
        return Arrays.<ViewManager>asList(
                 new WheelListViewManager(),
                 new BaiduMapViewManager(mCtx),
                 new TTQRScanerViewManager(mCtx)
        );
    }
}
