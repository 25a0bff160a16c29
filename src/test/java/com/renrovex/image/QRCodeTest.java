/*
 * Starts the app under Robolectric through AppRunner and calls the TTQRCode module and the
 * TTQRScanerView view manager the way JavaScript would, reading each result from an
 * AppRunner.Answer callback. The QR tests write PNG files under external storage and decode them
 * with the same module, so creating and decoding check each other. The scanner test lays the view
 * out at 300 by 400 and draws it on a canvas that records rectangles, to compare what the props
 * drew. It then sends the startScanQR command and finds the result in the runner's event log.
 * setUp builds a fresh runner for each test, and tearDown stops it.
 */
package com.renrovex.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.renrovex.fatboy.AppRunner;
import com.renrovex.fatboy.MainActivity;
import com.renrovex.react.TTQRCode;
import com.renrovex.react.TTQRScanerViewManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The JavaScript side of TTQRCode and of the TTQRScanerView component. */
@RunWith(RobolectricTestRunner.class)
public class QRCodeTest {
    private AppRunner runner;
    private MainActivity main;
    private TTQRCode qr;
    /**
     * The external storage directory that Robolectric provides; every image path in these tests is
     * built under it.
     */
    private File storage;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
        main = runner.start();
        qr = runner.react.getNativeModule(TTQRCode.class);
        storage = Environment.getExternalStorageDirectory();
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    /**
     * Passes null options and returns the map the module answered with, which holds errCode and
     * content.
     */
    private Map<String, Object> decode(String path) {
        AppRunner.Answer answer = new AppRunner.Answer();
        qr.QRCodeFromImageFile(path, null, answer);
        return answer.map();
    }

    /**
     * Pairs up alternating keys and values into a map that plays the part of JavaScript options.
     * Each value must be a Double, or the cast throws ClassCastException, and an odd argument
     * count throws ArrayIndexOutOfBoundsException at the last key. For example, map("size", 180.0,
     * "margin", 2.0) gives {size: 180.0, margin: 2.0}.
     */
    private static ReadableMap map(Object... keysAndValues) {
        JavaOnlyMap map = new JavaOnlyMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.putDouble((String) keysAndValues[i], (Double) keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void createsAQRImageAndDecodesItBack() throws Exception {
        // Mixes Chinese with ASCII, '=' and '&', so the round trip checks that text like this
        // comes back unchanged.
        String content = "付款 order=42&amount=18.50";
        String path = storage + "/fatboy/qr/pay.png";
        AppRunner.Answer created = new AppRunner.Answer();
        // With null options the module picks the size; the answer must carry errCode 0 and echo
        // back the requested path.
        qr.QRCodeCreateImage(content, path, null, created);
        Map<String, Object> result = created.map();
        assertEquals(0, result.get("errCode"));
        assertEquals(path, result.get("path"));
        Map<String, Object> decoded = decode(path);
        assertEquals(0, decoded.get("errCode"));
        assertEquals(content, decoded.get("content"));

        // With options the size JavaScript asks for is kept.
        String sized = storage + "/fatboy/qr/small.png";
        AppRunner.Answer small = new AppRunner.Answer();
        // JavaScript numbers arrive as doubles, so size and margin are passed as 180.0 and 2.0.
        qr.QRCodeCreateImage(content, sized, map("size", 180.0, "margin", 2.0), small);
        assertEquals(0, small.map().get("errCode"));
        assertArrayEquals(new int[]{180, 180}, ImageTest.size(sized));
        assertEquals(content, decode(sized).get("content"));
    }

    @Test
    public void anImageWithoutACodeAnswersMinusSix() throws Exception {
        File blank = new File(storage, "blank.png");
        // A 200 by 200 image written by ImageTest.writeImage, which holds no QR code.
        ImageTest.writeImage(new FileOutputStream(blank), 200, 200, Bitmap.CompressFormat.PNG);
        Map<String, Object> result = decode(blank.getPath());
        // A failed decode must still carry the content key, as an empty string rather than leaving
        // it out.
        assertEquals(-6, result.get("errCode"));
        assertEquals("", result.get("content"));
    }

    /** Draws the view and keeps each rectangle drawn: {left, top, right, bottom, colour}. */
    private static List<List<Integer>> draw(View view) {
        // Measures the view at exactly 300 by 400, lays it out at the origin, then draws it on a
        // Canvas subclass. Only drawRect(float, float, float, float, Paint) is recorded, with its
        // coordinates truncated to int; all other drawing still goes to the bitmap and is not
        // recorded.
        List<List<Integer>> rects = new ArrayList<>();
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 400);
        view.draw(new Canvas(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                rects.add(Arrays.asList((int) left, (int) top, (int) right, (int) bottom, paint.getColor()));
            }
        });
        return rects;
    }

    @Test
    public void scannerViewDrawsItsPropsAndReportsAScan() {
        // The manager is looked up by the component name JavaScript uses.
        TTQRScanerViewManager manager = (TTQRScanerViewManager) runner.react.getViewManager("TTQRScanerView");
        FrameLayout view = manager.createView(new ThemedReactContext(runner.react, main));
        // The frame spans x 10 to 130 and y 20 to 100. A corner arm is 120 / 6 = 20 px long, so
        // the top-left arm runs from x 10 to 30, 4 px thick (y 20 to 24). The line sits at
        // mid-height 20 + 80 / 2 = 60, from y 58 to 62, and is inset 4 px on each side (x 14 to
        // 126).
        manager.setscanningOriginPoint(view, map("x", 10.0, "y", 20.0));
        manager.setscanningFrame(view, map("width", 120.0, "height", 80.0));
        manager.setScanningFrameColor(view, Color.BLUE);
        manager.setScanningLineColor(view, Color.RED);
        manager.setScanningFrameStyle(view, 1);
        List<List<Integer>> rects = draw(view);
        // corners a sixth of the frame long, the scanning line across its middle
        assertTrue(rects.contains(Arrays.asList(10, 20, 30, 24, Color.BLUE)));
        assertTrue(rects.contains(Arrays.asList(14, 58, 126, 62, Color.RED)));

        manager.setScanningLineHide(view, true);
        // Once the line is hidden, no recorded rectangle may be red.
        assertFalse(draw(view).stream().anyMatch(r -> r.get(4) == Color.RED));

        // The command id comes from the manager's own command map, and the command is sent with no
        // arguments.
        manager.receiveCommand(view, manager.getCommandsMap().get("startScanQR"), null);
        Map<String, Object> result = ((ReadableMap) runner.event("onTTQRCodeScanerResultReceived")).toHashMap();
        // The event must be addressed to this scanner view's id (e[0]) under the expected name
        // (e[1]).
        assertTrue(runner.events.stream().anyMatch(e -> e[1].equals("onTTQRCodeScanerResultReceived")
                && e[0].equals(view.getId())));
        // The test expects -1 both for status and for errCode.
        assertEquals(-1, result.get("status"));
        assertEquals(-1, result.get("errCode"));
    }
}
