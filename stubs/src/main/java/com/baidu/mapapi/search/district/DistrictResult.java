// Stand-in for the Baidu search SDK's DistrictResult (not served): a city's or district's centre and code.
package com.baidu.mapapi.search.district;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class DistrictResult extends SearchResult {
    private final LatLng centerPt;
    private final int cityCode;
    private final String cityName;

    DistrictResult(ERRORNO error, LatLng centerPt, int cityCode, String cityName) {
        this.error = error;
        this.centerPt = centerPt;
        this.cityCode = cityCode;
        this.cityName = cityName;
    }

    public LatLng getCenterPt() {
        return centerPt;
    }

    /** The administrative code of the city or district. */
    public int getCityCode() {
        return cityCode;
    }

    /** The name of the city or district found. */
    public String getCityName() {
        return cityName;
    }
}
