// Stand-in for the Baidu search SDK's GeoCoder (not served; it needs Baidu's search servers). Answers from the
// place list (Places), on the main thread, to the listener set when the answer arrives.
// Geocode: the first place (of the city, when one is given) whose name or street and number the address
// holds; else the district, or else the city, that it names.
// Reverse geocode: the address of the nearest place within ADDRESS_RANGE metres of the point, and the places
// within NEARBY_RANGE metres, nearest first; no place that near is RESULT_NOT_FOUND.
// A search without its address or point, or after destroy(), is not sent (false).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.Places;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class GeoCoder {
    private static final double ADDRESS_RANGE = 5000;
    private static final double NEARBY_RANGE = 1000;

    private OnGetGeoCoderResultListener listener;
    private boolean destroyed;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean geocode(GeoCodeOption option) {
        if (destroyed || Places.isEmpty(option.address)) {
            return false;
        }
        String address = option.address;
        Places.Place found = find(option.city, address);
        final GeoCodeResult result = found == null ? new GeoCodeResult(null, address)
                : new GeoCodeResult(found.location, found.area ? found.city + found.district : found.fullAddress());
        Places.post(() -> {
            OnGetGeoCoderResultListener current = listener;
            if (current != null) {
                current.onGetGeoCodeResult(result);
            }
        });
        return true;
    }

    private static Places.Place find(String city, String address) {
        Places.Place cityCentre = null;
        Places.Place districtCentre = null;
        for (Places.Place place : Places.all()) {
            if (!Places.isEmpty(city) && !Places.sameName(place.city, city)) {
                continue;
            }
            if (!place.area && (address.contains(place.name)
                    || (!place.street.isEmpty() && address.contains(place.street + place.streetNumber)))) {
                return place;
            }
            if (place.area && Places.sameName(place.name, address)) {
                if (place.district.isEmpty() && cityCentre == null) {
                    cityCentre = place;
                } else if (!place.district.isEmpty() && districtCentre == null) {
                    districtCentre = place;
                }
            }
        }
        return districtCentre != null ? districtCentre : cityCentre;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        final LatLng point = option.location;
        if (destroyed || point == null) {
            return false;
        }
        List<Places.Place> near = new ArrayList<>();
        for (Places.Place place : Places.all()) {
            if (!place.area && place.distanceTo(point) <= ADDRESS_RANGE) {
                near.add(place);
            }
        }
        near.sort(Comparator.comparingDouble(place -> place.distanceTo(point)));
        ReverseGeoCodeResult.AddressComponent address = null;
        List<PoiInfo> pois = new ArrayList<>();
        if (!near.isEmpty()) {
            Places.Place nearest = near.get(0);
            address = new ReverseGeoCodeResult.AddressComponent();
            address.province = nearest.province;
            address.city = nearest.city;
            address.district = nearest.district;
            address.street = nearest.street;
            address.streetNumber = nearest.streetNumber;
            for (Places.Place place : near) {
                if (place.distanceTo(point) <= NEARBY_RANGE) {
                    pois.add(place.toPoiInfo());
                }
            }
        }
        final ReverseGeoCodeResult result = new ReverseGeoCodeResult(address == null ? null : point, address, pois);
        Places.post(() -> {
            OnGetGeoCoderResultListener current = listener;
            if (current != null) {
                current.onGetReverseGeoCodeResult(result);
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
