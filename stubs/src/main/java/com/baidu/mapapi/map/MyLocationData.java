// Stand-in for the Baidu map SDK's MyLocationData (not served): the user's location shown on the map.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MyLocationData {
    final LatLng location;
    /** Metres. */
    final float accuracy;

    MyLocationData(LatLng location, float accuracy) {
        this.location = location;
        this.accuracy = accuracy;
    }

    public static class Builder {
        private float accuracy;
        private double latitude;
        private double longitude;

        public Builder accuracy(float accuracy) {
            this.accuracy = accuracy;
            return this;
        }

        public Builder latitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder longitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public MyLocationData build() {
            return new MyLocationData(new LatLng(latitude, longitude), accuracy);
        }
    }
}
