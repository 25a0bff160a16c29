// Stand-in for the Baidu map SDK's MapPoi (not served): a point of interest drawn on the map's tiles. No
// tiles are served here, so no POI is ever clicked.
package com.baidu.mapapi.map;

public class MapPoi {
}
