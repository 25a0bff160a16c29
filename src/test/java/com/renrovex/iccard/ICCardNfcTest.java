/*
 * Drives the NFC half of TTICCard through its JavaScript-facing methods on Robolectric's NFC
 * adapter and IsoDep shadows. A test first sets the NFC system feature, then starts the app and
 * takes the module from the React context. The adapter state changes by broadcast, tags arrive as
 * a new intent on the running MainActivity, and card replies are queued on the IsoDep shadow
 * inside the module's static NFC object. Results are read from the Answer callbacks, and pushed
 * events from the runner's event record.
 */
package com.renrovex.iccard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import com.facebook.react.bridge.ReadableMap;
import com.renrovex.fatboy.AppRunner;
import com.renrovex.fatboy.MainActivity;
import com.renrovex.react.TTICCard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Map;

/** The phone's NFC, driven from JavaScript's side of TTICCard, with Robolectric's NFC adapter and IsoDep tags. */
@RunWith(RobolectricTestRunner.class)
public class ICCardNfcTest {
    private AppRunner runner;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    /** Starts the app on a phone with or without NFC; the adapter, where there is one, is off. */
    private TTICCard start(boolean nfc) {
        // The feature has to be set before runner.start(), because the module reads NFC support
        // while the app comes up.
        shadowOf(runner.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, nfc);
        runner.start();
        return runner.react.getNativeModule(TTICCard.class);
    }

    /**
     * Like every reply check here, it calls map() first, then takes the given argument of the
     * first recorded call. That argument becomes a HashMap, or null when the module passed null in
     * that position.
     */
    private static Map<String, Object> answer(AppRunner.Answer answer, int argument) {
        answer.map();
        Object map = answer.calls.get(0)[argument];
        return map == null ? null : ((ReadableMap) map).toHashMap();
    }

    /**
     * Each hex string becomes the bytes of one card reply. Transceive calls take them in queue
     * order, one per APDU.
     */
    private static ArrayDeque<byte[]> replies(String... hex) {
        ArrayDeque<byte[]> replies = new ArrayDeque<>();
        for (String h : hex) {
            replies.add(com.garvivan.bleSdk.HexAscByteUtil.hexStr2ByteArr(h));
        }
        return replies;
    }

    @Test
    public void nfcStateTagsApdusAndInternalAuthentication() {
        TTICCard module = start(true);
        MainActivity main = runner.main.get();
        ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(main));
        // In front, the screen takes IsoDep tags by foreground dispatch.
        assertSame(main, adapter.getEnabledActivity());
        // The single tech list holds only IsoDep, so other tag types are not dispatched to the
        // screen.
        assertArrayEquals(new String[]{IsoDep.class.getName()}, adapter.getTechLists()[0]);

        AppRunner.Answer support = new AppRunner.Answer();
        module.isNFCSupport(null, support);
        assertEquals(true, support.map().get("isNFCSupport"));
        AppRunner.Answer open = new AppRunner.Answer();
        module.isNFCOpen(null, open);
        assertEquals(false, open.map().get("isNFCOpen"));
        AppRunner.Answer listenWhileOff = new AppRunner.Answer();
        module.setNFCListen(true, null, listenWhileOff);
        // Listening for tags is refused with -1 while the adapter is off. Listening for the
        // adapter state is allowed, as the next call shows.
        assertEquals(-1, listenWhileOff.map().get("errCode"));

        AppRunner.Answer statusListen = new AppRunner.Answer();
        module.setNFCStatusListen(true, null, statusListen);
        assertEquals(0, statusListen.map().get("errCode"));
        // Enabling the shadow adapter alone sends nothing; the state broadcast is what reaches the
        // module's receiver and raises TTNFCStatusChange.
        adapter.setEnabled(true);
        runner.app.sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
                .putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_ON));
        Map<String, Object> state = ((ReadableMap) runner.event("TTNFCStatusChange")).toHashMap();
        assertEquals(true, state.get("isNFCOpen"));
        AppRunner.Answer openNow = new AppRunner.Answer();
        module.isNFCOpen(null, openNow);
        assertEquals(true, openNow.map().get("isNFCOpen"));

        AppRunner.Answer listen = new AppRunner.Answer();
        module.setNFCListen(true, null, listen);
        assertEquals(0, listen.map().get("errCode"));
        // A mock tag with id bytes 9, 8, 7 and only the ISO-DEP tech, so the module can open it as
        // IsoDep.
        Tag tag = Tag.createMockTag(new byte[]{9, 8, 7}, new int[]{3 /* ISO_DEP */}, new Bundle[]{new Bundle()}, 0L);
        // Tags reach the module through onNewIntent of the foreground-dispatching screen, not
        // through a broadcast.
        runner.main.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        Map<String, Object> found = ((ReadableMap) runner.event("TTNFCTagDiscovered")).toHashMap();
        // The id bytes 9, 8, 7 are reported as two lowercase hex digits each: 09, 08, 07 gives
        // "090807".
        assertEquals("090807", found.get("id"));
        assertEquals(true, found.get("isIsoDep"));

        // The IsoDep shadow is reached through the static icNfcOs object's mIsoDep field. It
        // exists only after a tag was discovered above.
        ShadowIsoDep card = Shadow.extract(ReflectionHelpers.getField(TTICCard.icNfcOs, "mIsoDep"));
        // The authentication's mode argument carries every step to NFC, whatever mode was set before.
        card.setTransceiveResponseQueue(replies("6985", "9000", "9000", "11223344556677889000"));
        AppRunner.Answer auth = new AppRunner.Answer();
        module.internalAuth("AAAAAAAAAAA=", 1, null, auth);
        assertEquals(0, auth.map().get("errCode"));
        // The last queued reply "11223344556677889000" loses its trailing status word 9000, which
        // leaves the data "1122334455667788".
        assertEquals("1122334455667788", answer(auth, 1).get("data"));
        card.setTransceiveResponseQueue(replies("6985", "9000", "6a82"));
        AppRunner.Answer noMF = new AppRunner.Answer();
        module.internalAuth("AAAAAAAAAAA=", 1, null, noMF);
        // The third reply "6a82" is not 9000, so its two status bytes become the error code
        // 0x6A82.
        assertEquals(0x6A82, noMF.map().get("errCode"));
        AppRunner.Answer shortRandom = new AppRunner.Answer();
        module.internalAuth("AAAA", 1, null, shortRandom);
        // A random shorter than the eight-character-longer one above is refused with code 10.
        assertEquals(10, shortRandom.map().get("errCode"));

        // Connect mode 1 sends APDUs whose own mode argument is 0 to the NFC card. The null
        // callbacks show the setters accept no answer.
        module.setConnectMode(1, null, null);
        card.setTransceiveResponseQueue(replies("abcd9000"));
        AppRunner.Answer apdu = new AppRunner.Answer();
        // Reply "abcd9000" splits into data "abcd" and code "9000". errCode 0 means only that the
        // exchange worked.
        module.sendAPDU("00B0000002", 0, null, apdu);
        assertEquals(0, apdu.map().get("errCode"));
        assertEquals("9000", answer(apdu, 1).get("code"));
        assertEquals("abcd", answer(apdu, 1).get("data"));

        // Switching the status listener off before the STATE_OFF broadcast must leave that change
        // unreported.
        module.setNFCStatusListen(false, null, null);
        runner.app.sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
                .putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF));
        AppRunner.await(() -> true);
        // Only the STATE_ON event is recorded, so the count of TTNFCStatusChange events stays at
        // one.
        assertEquals(1, runner.events.stream().filter(e -> "TTNFCStatusChange".equals(e[1])).count());
    }

    @Test
    public void aPhoneWithoutNfcSaysSoAndHasNoCard() {
        TTICCard module = start(false);
        AppRunner.Answer support = new AppRunner.Answer();
        module.isNFCSupport(null, support);
        assertEquals(false, support.map().get("isNFCSupport"));
        AppRunner.Answer statusListen = new AppRunner.Answer();
        module.setNFCStatusListen(true, null, statusListen);
        // Without the NFC feature, even the state listener is refused with -1.
        assertEquals(-1, statusListen.map().get("errCode"));

        module.setConnectMode(1, null, null);
        AppRunner.Answer apdu = new AppRunner.Answer();
        module.sendAPDU("00B0000002", 0, null, apdu);
        // With mode 1 and no NFC, sendAPDU fails with code 1 and passes null where the status map
        // would be.
        assertEquals(1, apdu.map().get("errCode"));
        assertNull(apdu.calls.get(0)[1]);
    }
}
