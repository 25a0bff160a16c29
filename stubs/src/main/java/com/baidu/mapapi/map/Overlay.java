// Stand-in for the Baidu map SDK's Overlay (not served): something drawn over the map.
package com.baidu.mapapi.map;

public abstract class Overlay {
    final BaiduMap map;

    Overlay(BaiduMap map) {
        this.map = map;
    }
}
