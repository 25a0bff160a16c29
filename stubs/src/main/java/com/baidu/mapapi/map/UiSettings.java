// Stand-in for the Baidu map SDK's UiSettings (not served): which gestures the map view follows.
package com.baidu.mapapi.map;

public class UiSettings {
    boolean zoomGestures = true;
    boolean scrollGestures = true;
    boolean overlookingGestures = true;
    boolean rotateGestures = true;

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    public void setOverlookingGesturesEnabled(boolean enabled) {
        overlookingGestures = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }
}
