// Stand-in for the Baidu search SDK's GeoCodeOption (not served).
package com.baidu.mapapi.search.geocode;

public class GeoCodeOption {
    String address;

    /**
     * Ignored here; the SDK narrows the geocode to it.
     */
    public GeoCodeOption city(String city) {
        return this;
    }

    public GeoCodeOption address(String address) {
        this.address = address;
        return this;
    }
}
