// Stand-in for react-native-gesture-handler's RNGestureHandlerEnabledRootView: a ReactRootView (gestures are
// handled for JavaScript, which does not run here).
package com.swmansion.gesturehandler.react;

import android.content.Context;

import com.facebook.react.ReactRootView;

public class RNGestureHandlerEnabledRootView extends ReactRootView {
    public RNGestureHandlerEnabledRootView(Context context) {
        // Intercepts no touches, unlike the library's root view, which hands them to its gesture
        // handlers.
        super(context);
    }
}
