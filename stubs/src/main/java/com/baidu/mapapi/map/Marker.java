// Stand-in for the Baidu map SDK's Marker (not served): a point overlay with an icon, drawn by the map view
// with its bottom centre on its position.
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
    LatLng position;
    BitmapDescriptor icon;
    final String title;
    final boolean draggable;
    final float alpha;
    private Bundle extraInfo;

    Marker(BaiduMap map, MarkerOptions options) {
        super(map);
        position = options.position;
        icon = options.icon;
        title = options.title;
        draggable = options.draggable;
        alpha = options.alpha;
    }

    public Bundle getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(Bundle extraInfo) {
        this.extraInfo = extraInfo;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        map.view.postInvalidate();
    }

    public void remove() {
        map.remove(this);
    }
}
