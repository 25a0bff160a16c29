/*
 * Starts the whole app under Robolectric through AppRunner and checks what comes up. The launcher
 * hands over to MainActivity, whose content view holds a gesture-handler React root view. The
 * bridge registers the listed native modules. The update check saves the environment that the
 * server answered.
 */
package com.renrovex.fatboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.renrovex.react.TTUtility;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private AppRunner runner;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
    }

    @After
    public void tearDown() {
        // @After runs even when a test fails, so the runner is stopped after every test.
        runner.stop();
    }

    @Test
    public void launcherChecksForUpdateAndHandsOverToTheReactScreen() {
        MainActivity main = runner.start();
        assertSame(main, MainActivity.instance);
        assertTrue(((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0) instanceof RNGestureHandlerEnabledRootView);
        // The lists are compared with equals, so the module names and their order must both match
        // exactly. Adding, removing or reordering a registered module means editing this list.
        assertEquals(Arrays.asList("TTStorage", "TTUtility", "TTWeChat", "TTAudio", "TTICCard", "TTImage", "TTFileSystem",
                "TTBaiduMapUtility", "TTQRCode", "TTContacts", "TTTIM", "TTBDSSynthesizer", "TTLog", "TTImagePicker",
                "TTChinaums", "TTWheelListView", "TTBaiduMapView", "TTQRScanerView"), runner.registered());
        // The modules hold the running screen.
        assertSame(main, runner.react.getCurrentActivity());
        // The module is looked up by class, not by name, so this also shows that the registered
        // instance is a TTICCard-style TTUtility object the bridge can hand out.
        assertTrue(runner.react.getNativeModule(TTUtility.class) != null);
        // The update check stored what the server answered.
        assertEquals("prod", com.renrovex.util.AppDataUtils.getInstance().getSavedString("ENV"));
    }
}
