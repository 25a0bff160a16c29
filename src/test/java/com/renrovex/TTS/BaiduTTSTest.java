/*
 * Starts the whole app through AppRunner and takes the TTBDSSynthesizer native module. Before each
 * test it calls the module's init with a callback; each test then checks the answers and emitted
 * events once the licence check refuses. Each test gets a fresh runner, stopped afterwards.
 */
package com.renrovex.TTS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renrovex.fatboy.AppRunner;
import com.renrovex.react.TTBDSSynthesizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The JavaScript side of TTBDSSynthesizer: init and speech behind the refused licence. */
@RunWith(RobolectricTestRunner.class)
public class BaiduTTSTest {
    private AppRunner runner;
    private TTBDSSynthesizer module;
    private Map<String, Object> init;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
        runner.start();
        module = runner.react.getNativeModule(TTBDSSynthesizer.class);
        AppRunner.Answer answer = new AppRunner.Answer();
        // The Answer collects what the callback receives, and map() waits for its first call, so
        // init may answer asynchronously.
        module.init(null, answer);
        init = answer.map();
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    @Test
    public void speechFailsBehindTheRefusedLicence() {
        // The licence check refuses, and the engine does not start.
        assertEquals(-1, init.get("errCode"));
        assertTrue((String) init.get("errMsg"), ((String) init.get("errMsg")).startsWith("licence check refused"));
        AppRunner.Answer spoken = new AppRunner.Answer();
        module.speakSentence("你好", "u1", null, spoken);
        assertEquals(-1, spoken.map().get("errCode"));
        assertEquals("失败", spoken.map().get("errMsg"));
        // Drains pending main-looper tasks, so any event the module would post later has been
        // delivered before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // Element 1 of each recorded event is its name.
        assertTrue(runner.events.stream().noneMatch(e -> "TTBDSSynthesizerEvent".equals(e[1])));
    }
}
