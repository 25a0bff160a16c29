// Stand-in for React Native's ReactRootView: the view a React application's component is shown in. Without a
// JavaScript engine nothing renders into it.
package com.facebook.react;

import android.content.Context;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName) {
    }

    public void unmountReactApplication() {
    }
}
