// Stand-in for React Native's ReactRootView: the view a React application's component is shown in. Without a
// JavaScript engine nothing renders into it; it records the component it was started with.
package com.facebook.react;

import android.content.Context;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
    private String mJSModuleName;

    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName) {
        mJSModuleName = moduleName;
    }

    public void unmountReactApplication() {
        mJSModuleName = null;
    }

    /** The component running in this view, null when none is. */
    public String getJSModuleName() {
        return mJSModuleName;
    }
}
