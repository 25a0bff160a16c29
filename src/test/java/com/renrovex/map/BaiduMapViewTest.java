/*
 * Creates a TTBaiduMapView through its manager and adds it to the activity's content at 800 by
 * 600, so the screen centre is (400, 300). Touches go to the root's first child, while props and
 * commands go to the root. Events are taken from runner.events when their target is the root's id,
 * and their payloads become maps. Time moves forward only when the paused main looper is advanced,
 * and that decides whether touches count as taps, double taps or long presses. The location tests
 * use the fix and gpsRequests helpers from BaiduMapUtilityTest.
 */
package com.renrovex.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.renrovex.fatboy.AppRunner;
import com.renrovex.fatboy.MainActivity;
import com.renrovex.react.BaiduMapViewManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The JavaScript side of the TTBaiduMapView component: props, commands, touches and their events. */
@RunWith(RobolectricTestRunner.class)
public class BaiduMapViewTest {
    private AppRunner runner;
    private BaiduMapViewManager manager;
    /**
     * The view React sees: commands, props and event targets all use it.
     */
    private FrameLayout root;
    /**
     * The root's first child, which receives the dispatched touches.
     */
    private View map;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
        MainActivity main = runner.start();
        manager = (BaiduMapViewManager) runner.react.getViewManager("TTBaiduMapView");
        root = manager.createView(new ThemedReactContext(runner.react, main));
        ((ViewGroup) main.findViewById(android.R.id.content)).addView(root, new FrameLayout.LayoutParams(800, 600));
        map = root.getChildAt(0);
        // Waits for the loading event and checks that it carries no data, since a null payload
        // becomes an empty map.
        assertTrue(event("onMapViewDidFinishLoading").isEmpty());
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    /** The data of the first event of that name sent for the map view, waited for. */
    private Map<String, Object> event(String name) {
        return events(name, 1).get(0);
    }

    /** The data of the first n events of that name sent for the map view, waited for. */
    private List<Map<String, Object>> events(String name, int n) {
        List<Map<String, Object>> found = new ArrayList<>();
        // The list is cleared before each check, so repeated checks do not count the same event
        // twice. Finding more than n events is fine, and callers use index n - 1 for the nth one.
        AppRunner.await(() -> {
            found.clear();
            for (Object[] e : runner.events) {
                // e[0] holds the target id and is compared as an Integer; e[2] holds the payload
                // or null.
                if (name.equals(e[1]) && Integer.valueOf(root.getId()).equals(e[0])) {
                    found.add(e[2] == null ? Map.of() : ((ReadableMap) e[2]).toHashMap());
                }
            }
            return found.size() >= n;
        });
        return found;
    }

    /**
     * Packs the arguments into an array the way the bridge would: strings and booleans as they
     * are, and any other Number as a double, so ints and longs arrive as doubles. A null argument
     * causes a NullPointerException, and any other type causes a ClassCastException.
     */
    private void command(int id, Object... args) {
        JavaOnlyArray array = new JavaOnlyArray();
        for (Object arg : args) {
            if (arg instanceof String) {
                array.pushString((String) arg);
            } else if (arg instanceof Boolean) {
                array.pushBoolean((Boolean) arg);
            } else {
                array.pushDouble(((Number) arg).doubleValue());
            }
        }
        manager.receiveCommand(root, id, array);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event whose down time and event time are both the current uptime, with
        // no meta state.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The 400 ms wait keeps one tap from pairing with the next. Two presses 100 ms apart, as in
     * the first test, count as a double tap.
     */
    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        idleFor(400);
    }

    private double zoom(Map<String, Object> status) {
        // The cast fails if the payload has no zoomlevel.
        return (double) status.get("zoomlevel");
    }

    @Test
    public void propsSetTheMapAndItsGestures() {
        String region = "onMapViewRegionDidChangeAnimated";
        manager.setMaxZoomLevel(root, 16);
        manager.setMinZoomLevel(root, 10);
        // Zoom is bounded to 10..16, so asking for 18 gives 16 and asking for 5 gives 10.
        manager.setZoomLevel(root, 18);
        assertEquals(16, zoom(event(region)), 0);
        manager.setZoomLevel(root, 5);
        assertEquals(10, zoom(events(region, 2).get(1)), 0);
        JavaOnlyMap centre = new JavaOnlyMap();
        centre.putDouble("latitude", 31.238022);
        centre.putDouble("longitude", 121.481519);
        manager.setCenterCoordinate(root, centre);
        // The third region change is the one caused by moving the centre.
        Map<String, Object> moved = events(region, 3).get(2);
        assertEquals(31.238022, (double) moved.get("latitude"), 1e-9);
        // The target is the root's id, as a string.
        assertEquals(String.valueOf(root.getId()), moved.get("target"));
        manager.setCenterCoordinateViewEnable(root, true);
        // With the centre marker enabled, the root's second child becomes visible.
        assertEquals(View.VISIBLE, root.getChildAt(1).getVisibility());

        // Touches: a tap on blank map, a long press, and with zoom and scroll gestures off, a double tap
        // that zooms no more and a drag that moves nothing.
        tap(400, 300);
        // A tap at the screen centre reports the centre coordinate that was just set.
        assertEquals(31.238022, (double) event("onMapViewClickedMapBlank").get("latitude"), 1e-6);
        touch(MotionEvent.ACTION_DOWN, 400, 300);
        // A press held for 600 ms counts as a long press.
        idleFor(600);
        touch(MotionEvent.ACTION_UP, 400, 300);
        assertEquals(121.481519, (double) event("onMapViewLongClick").get("longitude"), 1e-6);
        manager.setZoomEnabled(root, false);
        manager.setScrollEnabled(root, false);
        touch(MotionEvent.ACTION_DOWN, 400, 300);
        touch(MotionEvent.ACTION_UP, 400, 300);
        idleFor(100);
        tap(400, 300);
        // With zoom gestures off, the double tap leaves the zoom at the minimum of 10.
        assertEquals(10, zoom(event("onMapViewDoubleClick")), 0);
        touch(MotionEvent.ACTION_DOWN, 400, 300);
        touch(MotionEvent.ACTION_MOVE, 300, 300);
        touch(MotionEvent.ACTION_UP, 300, 300);
        idleFor(400);
        // Still exactly three region changes, so the drag did not move the camera.
        assertEquals(3, events(region, 3).size());
    }

    @Test
    public void userLocationCentresTheMapOnceUnlessItFollows() {
        // Turning on automatic location is expected to send onMapViewWillStartLocatingUser, and
        // the test waits for it.
        manager.setAutoGetLocation(root, true);
        event("onMapViewWillStartLocatingUser");
        BaiduMapUtilityTest.fix(runner.app, 31.2, 121.5);
        assertEquals(31.2, (double) event("onMapViewDidUpdateUserLocation").get("latitude"), 1e-9);
        String region = "onMapViewRegionDidChangeAnimated";
        // The first fix centres the map on itself.
        assertEquals(121.5, (double) event(region).get("longitude"), 1e-9);
        BaiduMapUtilityTest.fix(runner.app, 31.3, 121.5);
        events("onMapViewDidUpdateUserLocation", 2);
        // The second fix updates the location but adds no region change.
        assertEquals(1, events(region, 1).size());

        // Following mode (5th argument 2), no image: each fix centres the map.
        command(BaiduMapViewManager.COMMAND_updateLocationView, true, 0x301E88E5, 0x201E88E5, 0, false, 2);
        BaiduMapUtilityTest.fix(runner.app, 31.4, 121.5);
        // In this mode the fix at 31.4 moves the centre and adds a second region change.
        assertEquals(31.4, (double) events(region, 2).get(1).get("latitude"), 1e-9);
    }

    @Test
    public void aNullFixFailsAndOnlyTheLastLocationClientRunsUntilTheViewGoes() {
        // A null location is given to the manager's listener directly, and it must report a
        // failure.
        manager.myListener.onReceiveLocation(null);
        event("onMapViewDidFailToLocateUser");
        manager.setAutoGetLocation(root, true);
        manager.setAutoGetLocation(root, false);
        // Turning it on and then off leaves one GPS request still open.
        assertEquals(1, BaiduMapUtilityTest.gpsRequests(runner.app));
        // Only dropping the view closes that last request.
        manager.onDropViewInstance(root);
        assertEquals(0, BaiduMapUtilityTest.gpsRequests(runner.app));
    }

    @Test
    public void markersAreAddedClickedDraggedGivenIconsAndRemoved() throws Exception {
        // A 64 px icon file: wider than the default icon, so a tap 25 px beside the point hits only it.
        File icon = new File(runner.app.getCacheDir(), "marker.png");
        try (FileOutputStream out = new FileOutputStream(icon)) {
            // A 64 by 64 transparent PNG; PNG ignores the quality value of 100.
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // latitude, longitude, animateDrop, draggable, scale, name, title, tag, icon path: at the map's centre
        command(BaiduMapViewManager.COMMAND_addPointAnnotation, 39.915, 116.404, false, true, 0.1, "pin", "天安门", "t1",
                icon.getPath());
        Map<String, Object> added = event("onAddPointAnnotation");
        // This handle names the marker in the later commands and events.
        int handle = (int) added.get("handle");
        assertEquals(39.915, (double) added.get("latitude"), 0);
        // The selection event must carry the handle and the tag from when the marker was added.
        tap(425, 260);
        Map<String, Object> selected = event("onDidSelectAnnotationView");
        assertEquals(handle, selected.get("handle"));
        assertEquals("t1", selected.get("tag"));

        touch(MotionEvent.ACTION_DOWN, 400, 280);
        // A 600 ms hold on the marker starts a drag; the move and the release then finish it.
        idleFor(600);
        touch(MotionEvent.ACTION_MOVE, 500, 280);
        touch(MotionEvent.ACTION_UP, 500, 280);
        List<Object> states = new ArrayList<>();
        events("onDidMoveAnnotationView", 3).forEach(e -> states.add(e.get("newState")));
        // The drag is expected to report exactly the states 1, 2 and 4, in that order.
        assertEquals(List.of(1, 2, 4), states);

        // The icon is given as a name, not a file path; the answer echoes the marker's tag.
        command(BaiduMapViewManager.COMMAND_setPointAnnotationIcon, handle, "baidu_pin_red");
        Map<String, Object> changed = event("onMapSetPointAnnotationIcon");
        assertEquals(0, changed.get("errCode"));
        assertEquals("t1", changed.get("tag"));
        // No marker has handle + 1, so the answer is -2.
        command(BaiduMapViewManager.COMMAND_setPointAnnotationIcon, handle + 1, "baidu_pin_red");
        assertEquals(-2, events("onMapSetPointAnnotationIcon", 2).get(1).get("errCode"));

        command(BaiduMapViewManager.COMMAND_removePointAnnotation, handle);
        // The second removal finds nothing, so its result is false.
        command(BaiduMapViewManager.COMMAND_removePointAnnotation, handle);
        List<Map<String, Object>> removed = events("onRemovePointAnnotation", 2);
        assertEquals(true, removed.get(0).get("result"));
        assertEquals(false, removed.get(1).get("result"));
        // Where the dragged marker stood is blank map now.
        tap(500, 270);
        // The blank-map click shows the dragged marker no longer catches taps.
        event("onMapViewClickedMapBlank");
    }

    @Test
    public void subViewButtonsReportTheirClicksAndHide() {
        // left, top, width, height, image, pressed image, title, title size, colour, alpha, tag: past the right edge
        command(BaiduMapViewManager.COMMAND_addMapSubView, 780, 10, 100, 40, "", "", "定位", 14, 0xFF000000L, 1, "locate");
        Map<String, Object> added = event("onAddSubView");
        int handle = (int) added.get("handle");
        assertEquals("locate", added.get("tag"));
        // The added button is expected to be the root's last child.
        Button button = (Button) root.getChildAt(root.getChildCount() - 1);
        assertEquals("定位", button.getText().toString());
        // The button is pulled back inside the 800 px root: 800 - 100 = 700, in place of the
        // requested 780.
        assertEquals(700, ((FrameLayout.LayoutParams) button.getLayoutParams()).leftMargin);

        button.performClick();
        // Here the handle comes back as a double, so it is compared with a delta of 0.
        assertEquals(handle, (double) event("onMapSubViewClicked").get("handle"), 0);
        // Two clicks in a row with no time in between make a double click.
        button.performClick();
        button.performClick();
        assertEquals(handle, (double) event("onMapSubViewDoubleClick").get("handle"), 0);
        button.performLongClick();
        assertEquals(handle, (double) event("onMapSubViewLongClick").get("handle"), 0);

        command(BaiduMapViewManager.COMMAND_setMapSubViewHidden, handle, true);
        // No sub-view has handle + 1, so its result is false while the real button hides.
        command(BaiduMapViewManager.COMMAND_setMapSubViewHidden, handle + 1, true);
        List<Map<String, Object>> hidden = events("onSetSubViewHidden", 2);
        assertEquals(true, hidden.get(0).get("result"));
        assertEquals(View.GONE, button.getVisibility());
        assertEquals(false, hidden.get(1).get("result"));

        command(BaiduMapViewManager.COMMAND_removeMapSubView, handle);
        // The button is checked as detached only after the main looper has run its pending work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, button.getParent());
    }

    @Test
    public void cameraMovesScrollsAndFollowsAFakeLocation() {
        String region = "onMapViewRegionDidChangeAnimated";
        command(BaiduMapViewManager.COMMAND_moveCenterCoordinateTo, 31.2, 121.5);
        Map<String, Object> moved = event(region);
        assertEquals(31.2, (double) moved.get("latitude"), 1e-9);
        assertEquals(121.5, (double) moved.get("longitude"), 1e-9);
        // Moving the centre reports zoom 12, the level the scroll arithmetic below relies on.
        assertEquals(12, zoom(moved), 0);

        // 100 px east at zoom 12 is 100 * 360 / (256 * 2^12) degrees; with a duration, the scroll ends after it.
        command(BaiduMapViewManager.COMMAND_centerCoordinateScroll, 100, 0, 0);
        Map<String, Object> scrolled = events(region, 2).get(1);
        // 100 * 360 / 1048576 is about 0.0343 degrees added to 121.5, while the latitude stays the
        // same.
        assertEquals(121.5 + 100 * 360.0 / (256 * 4096), (double) scrolled.get("longitude"), 1e-9);
        assertEquals(31.2, (double) scrolled.get("latitude"), 1e-9);
        // With a 500 ms duration, idling without moving the clock adds no event; only after 500 ms
        // does a third change arrive, moved south because screen y grows downwards.
        command(BaiduMapViewManager.COMMAND_centerCoordinateScroll, 0, 100, 500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, events(region, 2).size());
        idleFor(500);
        assertTrue((double) events(region, 3).get(2).get("latitude") < 31.2);

        // A fake location is expected to centre the map on it as the fourth region change.
        command(BaiduMapViewManager.COMMAND_fakeUserLocation, 39.915, 116.404);
        assertEquals(116.404, (double) events(region, 4).get(3).get("longitude"), 1e-9);
    }

    @Test
    public void snapshotSavesTheAskedScope() {
        // width, height, x, y
        command(BaiduMapViewManager.COMMAND_snapshotScope, 200, 100, 50, 40);
        String path = (String) event("onMapSnapshotScopeFinish").get("savePath");
        assertNotNull(path);
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertEquals(200, saved.getWidth());
        assertEquals(100, saved.getHeight());
    }
}
