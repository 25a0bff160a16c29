/*
 * Checks TTWheelListView, created and configured through its WheelListViewManager inside the
 * running MainActivity. show() builds a wheel of five items with 40 px cells focused on index 1.
 * The drag tests feed touch events, step the main looper in 16 ms steps and read the onSelected
 * event the view sends through the runner. The drawing test sets colour and image props and reads
 * pixels from frames drawn into bitmaps. Frames come only from frame() and redrawn(), since
 * Robolectric draws nothing by itself.
 */
package com.renrovex.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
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
            // The canvas matches the 300x500 layout size given in show().
            view.draw(new Canvas(Bitmap.createBitmap(300, 500, Bitmap.Config.ARGB_8888)));
        }
    }

    private static void touch(TTWheelListView view, int action, long time, float y) {
        // Down time 0, event time as given, x fixed at 150 (mid-width), meta state 0; a frame
        // follows each event so any invalidation it caused is drawn.
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, 150, y, 0));
        frame(view);
    }

    private WheelListViewManager manager() {
        // Looked up by the name the manager registers with React.
        return (WheelListViewManager) runner.react.getViewManager("TTWheelListView");
    }

    /** Shows a 500 px high wheel of five items, 40 px each, focused on "b", and draws it. */
    private TTWheelListView show() {
        WheelListViewManager manager = manager();
        TTWheelListView view = manager.createView(new ThemedReactContext(runner.react, main));
        WritableArray items = Arguments.createArray();
        for (String item : new String[]{"a", "b", "c", "d", "e"}) {
            items.pushString(item);
        }
        manager.setItems(view, items);
        manager.setCellHeight(view, 40);
        manager.setDefaultFocus(view, 1);
        main.addContentView(view, new ViewGroup.LayoutParams(300, 500));
        // Running pending main-looper work lays the view out at 300x500 before its first frame is
        // drawn.
        shadowOf(Looper.getMainLooper()).idle();
        frame(view);
        return view;
    }

    /** The frame the view asks for after a prop changed. */
    private static Bitmap redrawn(TTWheelListView view) {
        // The prop setter must have invalidated the view; otherwise the new prop would never reach
        // the screen.
        assertTrue(view.isDirty());
        Bitmap frame = Bitmap.createBitmap(300, 500, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(frame));
        return frame;
    }

    /**
     * Shows the wheel (its own split would give rows of 98 px), drags it down by 70 px, holds and lets go, and draws
     * the frames until it reports the item it settled on.
     */
    private List<Object> dragDown(boolean isCycle) {
        TTWheelListView view = show();
        manager().setIsCycle(view, isCycle);

        // Down at y 200 and a 70 px move within 100 ms, then the finger stays at 270 until 1000 ms
        // before lifting. The expected results fit 40 px rows: 70 px is nearer two rows than one,
        // so from index 1 the wheel moves to -1. That wraps to 4 ("e") when cycling and stops at 0
        // ("a") when not, where 98 px rows would give 0 in both cases.
        touch(view, MotionEvent.ACTION_DOWN, 0, 200);
        touch(view, MotionEvent.ACTION_MOVE, 100, 270);
        touch(view, MotionEvent.ACTION_MOVE, 1000, 270);
        touch(view, MotionEvent.ACTION_UP, 1000, 270);
        // Each poll advances time by one 16 ms frame and draws it, until an onSelected event has
        // been sent.
        AppRunner.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            frame(view);
            return runner.events.stream().anyMatch(e -> "onSelected".equals(e[1]));
        });
        // Takes the last event sent, and asserts that it targets this view.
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

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void separatorBackgroundAndSelectedRowPropsAreDrawn() throws Exception {
        TTWheelListView view = show();
        WheelListViewManager manager = manager();
        // The centre row lies between the dividers at 230 and 270, each line drawn 2 px inside them.
        manager.setSeparatorColor(view, Color.RED);
        // With 40 px cells centred in 500 px, the row spans 230 to 270, and y 232 and y 268 hit
        // the two separator lines.
        Bitmap frame = redrawn(view);
        assertEquals(Color.RED, frame.getPixel(5, 232));
        assertEquals(Color.RED, frame.getPixel(5, 268));
        manager.setBgColor(view, Color.BLUE);
        assertEquals(Color.BLUE, redrawn(view).getPixel(5, 20));
        manager.setSelectedBgColor(view, Color.GREEN);
        frame = redrawn(view);
        assertEquals(Color.GREEN, frame.getPixel(5, 250));
        // y 226 lies above the row, so it keeps the background colour; the selected colour fills
        // only the row.
        assertEquals(Color.BLUE, frame.getPixel(5, 226));
        // The separator is still drawn over the selected background.
        assertEquals(Color.RED, frame.getPixel(5, 232));

        File image = new File(runner.app.getCacheDir(), "selected.png");
        Bitmap yellow = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        yellow.eraseColor(Color.YELLOW);
        try (FileOutputStream out = new FileOutputStream(image)) {
            yellow.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        manager.setSelectedbgImage(view, image.getPath());
        // The 4x4 image covers (5, 250), so it is drawn scaled over the row, not at its own size.
        assertEquals(Color.YELLOW, redrawn(view).getPixel(5, 250));
    }
}
