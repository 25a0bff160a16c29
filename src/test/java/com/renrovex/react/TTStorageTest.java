/*
 * Tests the TTStorage native module's key-value store through the callback path JavaScript uses.
 * Each test starts a full app with AppRunner and fetches the module from its React context. It
 * reads each reply as a map collected by an AppRunner.Answer. The tests cover a put-then-get round
 * trip, the default value and its flag for absent keys, and the -1 error code for empty or null
 * keys.
 */
package com.renrovex.react;

import static org.junit.Assert.assertEquals;

import com.renrovex.fatboy.AppRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TTStorageTest {
    private AppRunner runner;
    private TTStorage storage;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
        runner.start();
        storage = runner.react.getNativeModule(TTStorage.class);
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    /**
     * Runs one module method against a fresh Answer and returns the map it was answered with, so
     * replies from earlier calls never mix into the one being checked.
     */
    private Map<String, Object> call(java.util.function.Consumer<AppRunner.Answer> method) {
        AppRunner.Answer answer = new AppRunner.Answer();
        method.accept(answer);
        return answer.map();
    }

    @Test
    public void storesAndReadsStringsAndIntsWithDefaultsForMissingKeys() {
        assertEquals(0, call(a -> storage.putString("name", "fatboy", null, a)).get("errCode"));
        assertEquals(0, call(a -> storage.putInt("count", 7, null, a)).get("errCode"));

        Map<String, Object> name = call(a -> storage.getString("name", "none", null, a));
        assertEquals("fatboy", name.get("result"));
        // The flag is false because "name" was stored above; the missing-key case below turns it
        // true.
        assertEquals(false, name.get("isUseDefaultValue"));
        assertEquals(7, call(a -> storage.getInt("count", -5, null, a)).get("result"));

        Map<String, Object> missing = call(a -> storage.getString("nothing", "none", null, a));
        assertEquals("none", missing.get("result"));
        assertEquals(true, missing.get("isUseDefaultValue"));
        // For an int key that was never stored, the caller's default of -5 is returned unchanged
        // as the result.
        assertEquals(-5, call(a -> storage.getInt("nothing", -5, null, a)).get("result"));
    }

    @Test
    public void emptyKeysAreRefused() {
        assertEquals(-1, call(a -> storage.putString("", "x", null, a)).get("errCode"));
        assertEquals(-1, call(a -> storage.putInt(null, 1, null, a)).get("errCode"));
        assertEquals(-1, call(a -> storage.getString("", "x", null, a)).get("errCode"));
        assertEquals(-1, call(a -> storage.getInt("", 1, null, a)).get("errCode"));
    }
}
