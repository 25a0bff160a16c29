// Stand-in for the Baidu search SDK's ReverseGeoCodeResult (not served): an unlicensed reverse geocode (see
// GeoCoder) finds no address and no places.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class ReverseGeoCodeResult extends SearchResult {

    public static class AddressComponent {
        public String province;
        public String city;
        public String district;
        public String street;
        public String streetNumber;
    }

    ReverseGeoCodeResult() {
    }

    public LatLng getLocation() {
        return null;
    }

    public AddressComponent getAddressDetail() {
        return null;
    }

    public List<PoiInfo> getPoiList() {
        return null;
    }
}
