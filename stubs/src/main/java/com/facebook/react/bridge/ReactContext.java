// Stand-in for React Native's ReactContext: the context of a running React instance. Without a JavaScript
// engine here, it keeps the instance's native modules, view managers, host activity and listeners, and hands
// the events that native code sends to JavaScript to the JSEventListeners the JavaScript side registered.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {

    /** The JavaScript side's ear for events: viewTag is null for device events (RCTDeviceEventEmitter.emit). */
    public interface JSEventListener {
        void onJSEvent(Integer viewTag, String eventName, Object data);
    }

    /** What a ReactApplicationContext shares with the ThemedReactContexts made from it. */
    private static final class Instance {
        final List<NativeModule> nativeModules = new ArrayList<>();
        final Map<String, ViewManager> viewManagers = new LinkedHashMap<>();
        final List<LifecycleEventListener> lifecycleEventListeners = new CopyOnWriteArrayList<>();
        final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
        final List<JSEventListener> jsEventListeners = new CopyOnWriteArrayList<>();
        volatile Activity currentActivity;
        volatile boolean resumed;
    }

    private final Instance mInstance;
    private final JSModules mJSModules = new JSModules();

    public ReactContext(Context base) {
        this(base, null);
    }

    /** A context over base that shares the instance of sharedWith (a new instance when it is null). */
    protected ReactContext(Context base, ReactContext sharedWith) {
        super(base);
        mInstance = sharedWith == null ? new Instance() : sharedWith.mInstance;
    }

    public void addNativeModules(Collection<NativeModule> modules) {
        mInstance.nativeModules.addAll(modules);
    }

    public void addViewManagers(Collection<ViewManager> managers) {
        for (ViewManager manager : managers) {
            mInstance.viewManagers.put(manager.getName(), manager);
        }
    }

    /** The native module of the given class (or a subclass), null when the instance has none. */
    public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
        for (NativeModule module : mInstance.nativeModules) {
            if (moduleInterface.isInstance(module)) {
                return moduleInterface.cast(module);
            }
        }
        return null;
    }

    public List<NativeModule> getNativeModules() {
        return Collections.unmodifiableList(mInstance.nativeModules);
    }

    /** The view manager that JavaScript knows by this name (its getName()), null when there is none. */
    public ViewManager getViewManager(String name) {
        return mInstance.viewManagers.get(name);
    }

    public Collection<ViewManager> getViewManagers() {
        return Collections.unmodifiableCollection(mInstance.viewManagers.values());
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        // Only the two emitter modules answer here and other interfaces throw; React Native gives
        // a proxy for any JavaScriptModule interface.
        if (!jsInterface.isInstance(mJSModules)) {
            throw new IllegalArgumentException("No JavaScript module " + jsInterface.getName());
        }
        return jsInterface.cast(mJSModules);
    }

    public void addJSEventListener(JSEventListener listener) {
        mInstance.jsEventListeners.add(listener);
    }

    /** A listener added while the host is resumed hears onHostResume at once, as it would have on resume. */
    public void addLifecycleEventListener(LifecycleEventListener listener) {
        mInstance.lifecycleEventListeners.add(listener);
        if (mInstance.resumed) {
            listener.onHostResume();
        }
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        mInstance.activityEventListeners.add(listener);
    }

    public Activity getCurrentActivity() {
        return mInstance.currentActivity;
    }

    /** The host activity from its creation on, before its first resume. */
    public void onHostCreate(Activity activity) {
        mInstance.currentActivity = activity;
    }

    public void onHostResume(Activity activity) {
        mInstance.currentActivity = activity;
        mInstance.resumed = true;
        for (LifecycleEventListener listener : mInstance.lifecycleEventListeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        mInstance.resumed = false;
        for (LifecycleEventListener listener : mInstance.lifecycleEventListeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy() {
        mInstance.resumed = false;
        for (LifecycleEventListener listener : mInstance.lifecycleEventListeners) {
            listener.onHostDestroy();
        }
        mInstance.currentActivity = null;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : mInstance.activityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Intent intent) {
        for (ActivityEventListener listener : mInstance.activityEventListeners) {
            listener.onNewIntent(intent);
        }
    }

    /** The JavaScript modules native code calls: each call is an event for the JSEventListeners. */
    private final class JSModules implements DeviceEventManagerModule.RCTDeviceEventEmitter, RCTEventEmitter {
        @Override
        public void emit(String eventName, Object data) {
            send(null, eventName, data);
        }

        @Override
        public void receiveEvent(int targetTag, String eventName, WritableMap event) {
            send(targetTag, eventName, event);
        }

        private void send(Integer viewTag, String eventName, Object data) {
            // Listeners hear each event at once on the calling thread; React Native queues the
            // call for its JavaScript thread.
            for (JSEventListener listener : mInstance.jsEventListeners) {
                listener.onJSEvent(viewTag, eventName, data);
            }
        }
    }
}
