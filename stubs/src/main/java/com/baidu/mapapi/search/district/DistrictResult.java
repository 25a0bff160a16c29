// Stand-in for the Baidu search SDK's DistrictResult (not served): an unlicensed district search (see
// DistrictSearch) finds no district.
package com.baidu.mapapi.search.district;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class DistrictResult extends SearchResult {

    DistrictResult() {
    }

    public LatLng getCenterPt() {
        return null;
    }

    /** The administrative code of the city or district. */
    public int getCityCode() {
        return 0;
    }

    /** The name of the city or district found. */
    public String getCityName() {
        return null;
    }
}
