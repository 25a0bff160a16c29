// Stand-in for the Baidu map SDK's MapStatusUpdate (not served): a change of the map's centre, zoom or
// scroll, applied by BaiduMap to its current status.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatusUpdate {
    private final LatLng target;
    private final float zoom;
    private final int scrollX;
    private final int scrollY;

    MapStatusUpdate(LatLng target, float zoom, int scrollX, int scrollY) {
        this.target = target;
        this.zoom = zoom;
        this.scrollX = scrollX;
        this.scrollY = scrollY;
    }

    MapStatus apply(BaiduMap map, MapStatus current) {
        LatLng centre = target != null ? target
                : scrollX == 0 && scrollY == 0 ? current.target : map.offset(current, scrollX, scrollY);
        return new MapStatus(centre, map.clampZoom(Float.isNaN(zoom) ? current.zoom : zoom));
    }
}
