/*
 * Calls the TTBaiduMapUtility module through the running app, just as JavaScript would. Location
 * is driven by GPS fixes simulated through Robolectric's LocationManager shadow, and both the
 * fixes and the results are checked. The searches are expected to answer errCode 6 while the key
 * is refused, and an empty keyword or city is rejected at once with -2. The static helpers fix and
 * gpsRequests are also used by BaiduMapViewTest, and every event is read from runner.events, whose
 * entries keep the event name at index 1.
 */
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
import java.util.function.Consumer;

/** The JavaScript side of TTBaiduMapUtility: location, searches and distance, through the running app. */
@RunWith(RobolectricTestRunner.class)
public class BaiduMapUtilityTest {
    // 天安门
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
        // Runs the main-looper work that falls due in that second before sending the fix, so the
        // fixes come in order over time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // An accuracy of 25 m; the location test reads it back through
        // TTBaiduMapUtility.mCurrentAccracy.
        fix.setAccuracy(25);
        fix.setTime(System.currentTimeMillis());
        // The elapsed-realtime stamp comes from the current SystemClock, which marks the fix as
        // fresh.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow passes the fix to the listeners that are registered for the GPS provider.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** The GPS update requests the app has open. */
    static int gpsRequests(Context context) {
        // Counts the GPS update requests that the shadow has on record; a client that has stopped
        // should leave this at 0.
        return shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .getLocationRequests(LocationManager.GPS_PROVIDER).size();
    }

    private Map<String, Object> userLocation() {
        AppRunner.Answer answer = new AppRunner.Answer();
        module.getUserLocation(null, answer);
        return answer.map();
    }

    /**
     * Written as event.equals(e[1]), so an entry with a null name is just not counted.
     */
    private long count(String event) {
        return runner.events.stream().filter(e -> event.equals(e[1])).count();
    }

    @Test
    public void locationStartsReportsFixesAndStops() {
        // Before location has started, there is no fix to report, so the answer is -1.
        assertEquals(-1, userLocation().get("errCode"));

        AppRunner.Answer started = new AppRunner.Answer();
        module.startLocation(null, started);
        assertEquals(true, started.map().get("isStart"));
        // Starting is expected to emit willStartLocatingUser.
        runner.event("willStartLocatingUser");

        fix(runner.app, LAT, LON);
        @SuppressWarnings("unchecked")
        Map<String, Object> update = ((com.facebook.react.bridge.ReadableMap) runner.event("didUpdateUserLocation")).toHashMap();
        // The coordinates sent to JavaScript must match the simulated fix to within 1e-9 degrees.
        assertEquals(LAT, (double) update.get("latitude"), 1e-9);
        assertEquals(LON, (double) update.get("longitude"), 1e-9);
        Map<String, Object> got = userLocation();
        assertEquals(0, got.get("errCode"));
        assertEquals(LAT, (double) got.get("latitude"), 1e-9);
        // The module keeps the accuracy of the last fix in a static field.
        assertEquals(25f, TTBaiduMapUtility.mCurrentAccracy, 0);

        AppRunner.Answer stopped = new AppRunner.Answer();
        module.stopLocation(null, stopped);
        // After stopping, the stored location is cleared as well, so getUserLocation answers -1
        // again.
        assertEquals(true, stopped.map().get("isStop"));
        assertEquals(-1, userLocation().get("errCode"));
        // The client is stopped: GPS is asked for no more updates.
        assertEquals(0, gpsRequests(runner.app));
        // The listener is gone: a later fix reaches JavaScript no more.
        fix(runner.app, LAT + 0.01, LON);
        // Runs any pending main-looper work, so that a late delivery of the second fix would still
        // be counted.
        shadowOf(Looper.getMainLooper()).idle();
        // A count of 1 means only the fix received before stopping reached JavaScript.
        assertEquals(1, count("didUpdateUserLocation"));
        assertEquals(-1, userLocation().get("errCode"));
    }

    @Test
    public void searchesAnswerThePermissionErrorWhileTheKeyIsRefused() {
        // Four different searches run through the same checks, and each needs a fresh Answer.
        List<Consumer<AppRunner.Answer>> searches = List.of(
                a -> module.poiSearchInCity("站", "北京", 1, 2, null, a),
                a -> module.poiSearchNearBy("站", LAT, LON, 6000, 1, 0, 10, null, a),
                a -> module.geoCode("北京", "景山前街4号", null, a),
                a -> module.reverseGeoCode(LAT, LON, null, a));
        for (Consumer<AppRunner.Answer> search : searches) {
            AppRunner.Answer answer = new AppRunner.Answer();
            search.accept(answer);
            // PERMISSION_UNFINISHED, and nothing found
            assertEquals(6, answer.map().get("errCode"));
            // When a search fails it must leave out every result field, not send empty ones.
            assertNull(answer.map().get("latitude"));
            assertNull(answer.map().get("result"));
            assertNull(answer.map().get("poiInfo"));
        }
        // The district search maps its errCodes by hand, to the same 6.
        AppRunner.Answer district = new AppRunner.Answer();
        module.districtSearch("北京", "东城", null, district);
        assertEquals(6, district.map().get("errCode"));

        // An empty keyword or city is not sent: the module answers at once.
        List<Consumer<AppRunner.Answer>> unsent = List.of(
                a -> module.poiSearchInCity("", "北京", 0, 10, null, a),
                a -> module.poiSearchNearBy("", LAT, LON, 6000, 1, 0, 10, null, a),
                a -> module.districtSearch("", "东城", null, a));
        for (Consumer<AppRunner.Answer> search : unsent) {
            AppRunner.Answer rejected = new AppRunner.Answer();
            search.accept(rejected);
            // One call means the rejection is answered synchronously and only once.
            assertEquals(1, rejected.calls.size());
            assertEquals(-2, rejected.map().get("errCode"));
        }
    }

    @Test
    public void overlappingSearchesEachAnswerTheirOwnCallbackOnce() {
        // All six searches start before the looper runs, so their results are pending at the same
        // time. That includes two district searches.
        List<Consumer<AppRunner.Answer>> searches = List.of(
                a -> module.poiSearchInCity("站", "北京", 0, 10, null, a),
                a -> module.poiSearchNearBy("站", LAT, LON, 6000, 1, 0, 10, null, a),
                a -> module.geoCode("北京", "景山前街4号", null, a),
                a -> module.reverseGeoCode(LAT, LON, null, a),
                a -> module.districtSearch("北京", "东城", null, a),
                a -> module.districtSearch("北京", "西城", null, a));
        List<AppRunner.Answer> answers = new ArrayList<>();
        for (Consumer<AppRunner.Answer> search : searches) {
            AppRunner.Answer answer = new AppRunner.Answer();
            search.accept(answer);
            answers.add(answer);
        }
        // Lets every pending search deliver its result.
        shadowOf(Looper.getMainLooper()).idle();
        for (AppRunner.Answer answer : answers) {
            // Each callback must fire once with its own 6, which catches a result that reaches the
            // wrong callback or arrives twice.
            assertEquals(1, answer.calls.size());
            assertEquals(6, answer.map().get("errCode"));
        }
    }

    @Test
    public void distanceBetweenTwoPointsAndOutOfRangeInput() {
        AppRunner.Answer answer = new AppRunner.Answer();
        // 天安门 to 北京站
        module.getLocationCoordinateDistance(LAT, LON, 39.909729, 116.434307, null, answer);
        Map<String, Object> result = answer.map();
        assertEquals(0, result.get("errCode"));
        // A rough check: the latitudes differ by 0.00539 degrees, about 0.60 km, and the
        // longitudes by 0.03034 degrees, about 2.59 km at this latitude. Together that is about
        // 2.66 km, inside 2650 plus or minus 50 m.
        assertEquals(2650, (double) result.get("distance"), 50);

        AppRunner.Answer wrong = new AppRunner.Answer();
        // A latitude of 91 is outside -90 to 90, so the answer is -1.
        module.getLocationCoordinateDistance(91, LON, LAT, LON, null, wrong);
        assertEquals(-1, wrong.map().get("errCode"));
    }
}
