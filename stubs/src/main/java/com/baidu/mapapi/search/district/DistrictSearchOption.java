// Stand-in for the Baidu search SDK's DistrictSearchOption (not served).
package com.baidu.mapapi.search.district;

public class DistrictSearchOption {
    String cityName;

    public DistrictSearchOption cityName(String cityName) {
        this.cityName = cityName;
        return this;
    }

    /**
     * Ignored here; the SDK searches that district.
     */
    public DistrictSearchOption districtName(String districtName) {
        return this;
    }
}
