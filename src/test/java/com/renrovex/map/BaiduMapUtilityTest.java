package com.renrovex.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.renrovex.fatboy.AppRunner;
import com.renrovex.react.TTBaiduMapUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The JavaScript side of TTBaiduMapUtility: location, searches and distance, through the running app. */
@RunWith(RobolectricTestRunner.class)
public class BaiduMapUtilityTest {
    // 天安门 on the place list
    static final double LAT = 39.915119, LON = 116.403963;

    private AppRunner runner;
    private TTBaiduMapUtility module;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
        runner.start();
        module = runner.react.getNativeModule(TTBaiduMapUtility.class);
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    /** A GPS fix one scan span (1 s) after the last. */
    static void fix(Context context, double latitude, double longitude) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(25);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    private Map<String, Object> userLocation() {
        AppRunner.Answer answer = new AppRunner.Answer();
        module.getUserLocation(null, answer);
        return answer.map();
    }

    private long count(String event) {
        return runner.events.stream().filter(e -> event.equals(e[1])).count();
    }

    @SuppressWarnings("unchecked")
    private static List<String> names(Map<String, Object> result, String key) {
        List<String> names = new ArrayList<>();
        for (Object poi : (List<Object>) result.get(key)) {
            names.add((String) ((Map<String, Object>) poi).get("name"));
        }
        return names;
    }

    @Test
    public void locationStartsReportsFixesAndStops() {
        assertEquals(-1, userLocation().get("errCode"));

        AppRunner.Answer started = new AppRunner.Answer();
        module.startLocation(null, started);
        assertEquals(true, started.map().get("isStart"));
        runner.event("willStartLocatingUser");

        fix(runner.app, LAT, LON);
        @SuppressWarnings("unchecked")
        Map<String, Object> update = ((com.facebook.react.bridge.ReadableMap) runner.event("didUpdateUserLocation")).toHashMap();
        assertEquals(LAT, (double) update.get("latitude"), 1e-9);
        assertEquals(LON, (double) update.get("longitude"), 1e-9);
        Map<String, Object> got = userLocation();
        assertEquals(0, got.get("errCode"));
        assertEquals(LAT, (double) got.get("latitude"), 1e-9);
        assertEquals(25f, TTBaiduMapUtility.mCurrentAccracy, 0);

        AppRunner.Answer stopped = new AppRunner.Answer();
        module.stopLocation(null, stopped);
        assertEquals(true, stopped.map().get("isStop"));
        assertEquals(-1, userLocation().get("errCode"));
        // The listener is gone: a later fix reaches JavaScript no more.
        fix(runner.app, LAT + 0.01, LON);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count("didUpdateUserLocation"));
        assertEquals(-1, userLocation().get("errCode"));
    }

    @Test
    public void citySearchFiltersByCityAndKeywordAndPages() {
        AppRunner.Answer page = new AppRunner.Answer();
        module.poiSearchInCity("站", "北京", 1, 2, null, page);
        Map<String, Object> result = page.map();
        assertEquals(0, result.get("errCode"));
        assertEquals(4, result.get("totalPoiNum"));
        assertEquals(2, result.get("pageNum"));
        assertEquals(1, result.get("pageIndex"));
        assertEquals(2, result.get("currPoiNum"));
        assertEquals(List.of("北京西站", "北京南站"), names(result, "result"));

        // An empty keyword is not sent: the module answers at once.
        AppRunner.Answer rejected = new AppRunner.Answer();
        module.poiSearchInCity("", "北京", 0, 10, null, rejected);
        assertEquals(-2, rejected.map().get("errCode"));
    }

    @Test
    public void nearbySearchKeepsTheRadiusAndSortsByDistance() {
        AppRunner.Answer answer = new AppRunner.Answer();
        module.poiSearchNearBy("站", LAT, LON, 6000, 1, 0, 10, null, answer);
        Map<String, Object> result = answer.map();
        assertEquals(0, result.get("errCode"));
        // 北京西站 lies 6.6 km away; the list holds 北京北站 before 北京南站.
        assertEquals(List.of("北京站", "北京南站", "北京北站"), names(result, "result"));
    }

    @Test
    public void geoCodeFindsThePlaceAtAnAddress() {
        AppRunner.Answer answer = new AppRunner.Answer();
        module.geoCode("北京", "景山前街4号", null, answer);
        Map<String, Object> result = answer.map();
        assertEquals(0, result.get("errCode"));
        assertEquals(39.924091, (double) result.get("latitude"), 1e-9);
        assertEquals(116.403414, (double) result.get("longitude"), 1e-9);
        assertEquals("北京市东城区景山前街4号", result.get("address"));
    }

    @Test
    public void reverseGeoCodeNamesTheAddressAndPlacesNearAPoint() {
        AppRunner.Answer answer = new AppRunner.Answer();
        module.reverseGeoCode(LAT + 0.0005, LON, null, answer);
        Map<String, Object> result = answer.map();
        assertEquals(0, result.get("errCode"));
        assertEquals("东城区", result.get("district"));
        assertEquals("东长安街", result.get("streetName"));
        assertEquals(List.of("天安门", "故宫博物院"), names(result, "poiInfo"));

        // A point far from every place has no address.
        AppRunner.Answer nowhere = new AppRunner.Answer();
        module.reverseGeoCode(0, 0, null, nowhere);
        Map<String, Object> none = nowhere.map();
        assertEquals(3, none.get("errCode"));
        assertNull(none.get("district"));
    }

    @Test
    public void distanceBetweenTwoPointsAndOutOfRangeInput() {
        AppRunner.Answer answer = new AppRunner.Answer();
        // 天安门 to 北京站
        module.getLocationCoordinateDistance(LAT, LON, 39.909729, 116.434307, null, answer);
        Map<String, Object> result = answer.map();
        assertEquals(0, result.get("errCode"));
        assertEquals(2650, (double) result.get("distance"), 50);

        AppRunner.Answer wrong = new AppRunner.Answer();
        module.getLocationCoordinateDistance(91, LON, LAT, LON, null, wrong);
        assertEquals(-1, wrong.map().get("errCode"));
    }

    @Test
    public void districtSearchFindsOneDistrictAndReportsAnAmbiguousName() {
        AppRunner.Answer answer = new AppRunner.Answer();
        module.districtSearch("北京", "东城", null, answer);
        Map<String, Object> result = answer.map();
        assertEquals(0, result.get("errCode"));
        assertEquals("110101", result.get("code"));
        assertEquals("东城区", result.get("name"));
        assertEquals(39.934827, (double) result.get("latitude"), 1e-9);

        AppRunner.Answer ambiguous = new AppRunner.Answer();
        module.districtSearch("北京", "城", null, ambiguous);
        assertEquals(1, ambiguous.map().get("errCode"));
    }
}
