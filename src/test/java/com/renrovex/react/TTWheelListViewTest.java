package com.renrovex.react;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.uimanager.ThemedReactContext;
import com.renrovex.fatboy.AppRunner;
import com.renrovex.fatboy.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TTWheelListViewTest {
    private AppRunner runner;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
        main = runner.start();
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    /** Robolectric shows no frames: the test draws one whenever the view asks for it, as the display does. */
    private static void frame(TTWheelListView view) {
        if (view.isDirty()) {
            view.draw(new Canvas(Bitmap.createBitmap(300, 500, Bitmap.Config.ARGB_8888)));
        }
    }

    private static void touch(TTWheelListView view, int action, long time, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, 150, y, 0));
        frame(view);
    }

    /**
     * Shows a 500 px high wheel of five items, 40 px each (its own split would give 98), focused on "b", drags it
     * down by 70 px, holds and lets go, and draws the frames until it reports the item it settled on.
     */
    private List<Object> dragDown(boolean isCycle) {
        WheelListViewManager manager = (WheelListViewManager) runner.react.getViewManager("TTWheelListView");
        TTWheelListView view = manager.createView(new ThemedReactContext(runner.react, main));
        WritableArray items = Arguments.createArray();
        for (String item : new String[]{"a", "b", "c", "d", "e"}) {
            items.pushString(item);
        }
        manager.setItems(view, items);
        manager.setCellHeight(view, 40);
        manager.setDefaultFocus(view, 1);
        manager.setIsCycle(view, isCycle);
        main.addContentView(view, new ViewGroup.LayoutParams(300, 500));
        shadowOf(Looper.getMainLooper()).idle();
        frame(view);

        touch(view, MotionEvent.ACTION_DOWN, 0, 200);
        touch(view, MotionEvent.ACTION_MOVE, 100, 270);
        touch(view, MotionEvent.ACTION_MOVE, 1000, 270);
        touch(view, MotionEvent.ACTION_UP, 1000, 270);
        AppRunner.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            frame(view);
            return runner.events.stream().anyMatch(e -> "onSelected".equals(e[1]));
        });
        Object[] event = runner.events.get(runner.events.size() - 1);
        assertEquals(view.getId(), event[0]);
        HashMap<String, Object> selected = ((ReadableMap) event[2]).toHashMap();
        return Arrays.asList(selected.get("selectedIndex"), selected.get("selectedString"));
    }

    @Test
    public void aCyclingWheelWrapsPastTheFirstItem() {
        assertEquals(Arrays.asList(4, "e"), dragDown(true));
    }

    @Test
    public void aWheelThatDoesNotCycleStopsAtTheFirstItem() {
        assertEquals(Arrays.asList(0, "a"), dragDown(false));
    }
}
