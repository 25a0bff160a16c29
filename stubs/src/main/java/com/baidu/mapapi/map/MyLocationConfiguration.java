// Stand-in for the Baidu map SDK's MyLocationConfiguration (not served): how the map shows the user's location.
package com.baidu.mapapi.map;

public class MyLocationConfiguration {

    /** NORMAL leaves the map where it is; FOLLOWING and COMPASS centre it on each new location. */
    public enum LocationMode {
        NORMAL, FOLLOWING, COMPASS
    }

    final LocationMode mode;
    final boolean enableDirection;
    final BitmapDescriptor customMarker;
    final int accuracyCircleFillColor;
    final int accuracyCircleStrokeColor;

    public MyLocationConfiguration(LocationMode mode, boolean enableDirection, BitmapDescriptor customMarker,
                                   int accuracyCircleFillColor, int accuracyCircleStrokeColor) {
        this.mode = mode;
        this.enableDirection = enableDirection;
        this.customMarker = customMarker;
        this.accuracyCircleFillColor = accuracyCircleFillColor;
        this.accuracyCircleStrokeColor = accuracyCircleStrokeColor;
    }
}
