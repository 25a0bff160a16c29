// Stand-in data for the Baidu search stand-ins (POI, geocode and district search need Baidu's servers, which
// are not served): the place list they answer from, places.tsv beside this class on the class path, and the
// main thread that they call their listeners on, after the search call has returned, as the SDK does.
// Each row is a place ("poi") or the centre of a city or district ("area", with its administrative code).
package com.baidu.mapapi.search.core;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Places {

    public static final class Place {
        public final boolean area;
        public final String uid, name, province, city, district, street, streetNumber, phone, postcode, tag;
        public final LatLng location;
        public final int code;

        Place(String[] c) {
            area = c[0].equals("area");
            uid = c[1];
            name = c[2];
            province = c[3];
            city = c[4];
            district = c[5];
            street = c[6];
            streetNumber = c[7];
            phone = c[8];
            postcode = c[9];
            tag = c[10];
            location = new LatLng(Double.parseDouble(c[11]), Double.parseDouble(c[12]));
            code = c[13].isEmpty() ? 0 : Integer.parseInt(c[13]);
        }

        /** District, street and number, as an answer's address. */
        public String address() {
            return district + street + streetNumber;
        }

        /** Province (when it is not the city), city, district, street and number. */
        public String fullAddress() {
            return (province.equals(city) ? "" : province) + city + address();
        }

        public boolean hasKeyword(String keyword) {
            return name.contains(keyword) || tag.contains(keyword) || address().contains(keyword);
        }

        public double distanceTo(LatLng point) {
            return DistanceUtil.getDistance(location, point);
        }

        public PoiInfo toPoiInfo() {
            PoiInfo info = new PoiInfo();
            info.uid = uid;
            info.name = name;
            info.address = address();
            info.city = city;
            info.phoneNum = phone;
            info.postCode = postcode;
            info.type = PoiInfo.POITYPE.POINT;
            info.location = location;
            return info;
        }
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static List<Place> all;

    public static synchronized List<Place> all() {
        if (all == null) {
            List<Place> places = new ArrayList<>();
            try (InputStream in = Places.class.getResourceAsStream("places.tsv")) {
                if (in == null) {
                    throw new IllegalStateException("places.tsv is not on the class path");
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                reader.readLine(); // the column names
                for (String line; (line = reader.readLine()) != null; ) {
                    if (!line.isEmpty()) {
                        places.add(new Place(line.split("\t", -1)));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            all = Collections.unmodifiableList(places);
        }
        return all;
    }

    /** Whether a name given to a search names this one: either holds the other ("北京" and "北京市"). */
    public static boolean sameName(String name, String given) {
        return !name.isEmpty() && given != null && !given.isEmpty() && (name.contains(given) || given.contains(name));
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static void post(Runnable answer) {
        MAIN.post(answer);
    }
}
