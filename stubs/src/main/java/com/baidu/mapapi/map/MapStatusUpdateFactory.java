// Stand-in for the Baidu map SDK's MapStatusUpdateFactory (not served).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdateFactory {

    public static MapStatusUpdate newLatLng(LatLng latLng) {
        return new MapStatusUpdate(latLng, Float.NaN, 0, 0);
    }

    public static MapStatusUpdate zoomTo(float zoom) {
        return new MapStatusUpdate(null, zoom, 0, 0);
    }

    public static MapStatusUpdate newMapStatus(MapStatus status) {
        return new MapStatusUpdate(status.target, status.zoom, 0, 0);
    }

    /** Moves the centre by the given pixels. */
    public static MapStatusUpdate scrollBy(int x, int y) {
        return new MapStatusUpdate(null, Float.NaN, x, y);
    }
}
