// Stand-in for the Baidu search SDK's PoiInfo (not served): one place of a search answer.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {

    public enum POITYPE {
        POINT;

        public int getInt() {
            return ordinal();
        }
    }

    public String uid;
    public String name;
    public String address;
    public String city;
    public String phoneNum;
    public String postCode;
    public POITYPE type;
    public LatLng location;
}
