// Stand-in for React Native's ViewManager: makes the native views of one JavaScript component and takes its
// props (@ReactProp setters) and commands. Without the UI manager, the JavaScript side calls these directly.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;

import java.util.Map;

public abstract class ViewManager<T extends View> {

    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    /** A new view of this component; its id is a fresh view tag, the one its events carry. */
    public T createView(ThemedReactContext reactContext) {
        T view = createViewInstance(reactContext);
        // React Native's UI manager supplies tags; here generateViewId gives the id.
        view.setId(View.generateViewId());
        return view;
    }

    /** The JavaScript component is gone (unmounted); its view is dropped. */
    public void onDropViewInstance(T view) {
    }

    public Map<String, Integer> getCommandsMap() {
        return null;
    }

    public void receiveCommand(T root, int commandId, ReadableArray args) {
    }

    public Map<String, Object> getExportedCustomBubblingEventTypeConstants() {
        return null;
    }
}
