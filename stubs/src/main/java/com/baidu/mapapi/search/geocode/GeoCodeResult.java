// Stand-in for the Baidu search SDK's GeoCodeResult (not served): an unlicensed geocode (see GeoCoder) finds
// no place.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {

    GeoCodeResult() {
    }

    public LatLng getLocation() {
        return null;
    }

    public String getAddress() {
        return null;
    }
}
