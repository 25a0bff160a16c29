// Stand-in for the Baidu location SDK's BDLocation (not served): one fix from Android's LocationManager, in
// the coordinates its provider gave.
package com.baidu.location;

import android.location.Location;

public class BDLocation {
    private final double latitude;
    private final double longitude;
    private final float radius;

    BDLocation(Location fix) {
        latitude = fix.getLatitude();
        longitude = fix.getLongitude();
        radius = fix.hasAccuracy() ? fix.getAccuracy() : 0;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** The accuracy radius in metres. */
    public float getRadius() {
        return radius;
    }
}
