/*
 * Drives the Bluetooth card-reader half of TTICCard through its JavaScript-facing methods against
 * a BluetoothCardReader that talks over a Robolectric Bluetooth socket. plugReader wires the
 * socket's output stream to the reader's input and the reader's output to the socket's input
 * feeder, so what the app writes is answered as a real reader would. setUp starts the app and
 * takes the module and the remote device for one fixed address. Each test then connects by that
 * address and checks answers, pushed events and the reader's visible state, such as its screen
 * text.
 */
package com.renrovex.iccard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.facebook.react.bridge.ReadableMap;
import com.renrovex.fatboy.AppRunner;
import com.renrovex.iccard.reader.BluetoothCardReader;
import com.renrovex.react.TTICCard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Map;
import java.util.UUID;

/** The Bluetooth card reader, driven from JavaScript's side of TTICCard, with the reader stand-in on the socket. */
@RunWith(RobolectricTestRunner.class)
public class ICCardReaderTest {
    /**
     * The one device address used everywhere: connectDevice, status answers and the broadcast
     * extras all have to agree on it.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Expected back as lowercase hex: 3B, 6A, 00, 00 gives "3b6a0000".
     */
    private static final byte[] ATR = {0x3B, 0x6A, 0x00, 0x00};
    /**
     * The AID the readers' cards are given for the scan and pieces tests.
     * readerSessionFromConnectToDisconnect uses a different one on purpose.
     */
    private static final byte[] AID = {(byte) 0xD1, 0x56, 0x00, 0x00, 0x00, 0x02};

    private AppRunner runner;
    private TTICCard module;
    private BluetoothDevice device;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
        runner.start();
        module = runner.react.getNativeModule(TTICCard.class);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    /**
     * A reader on the socket that the app will open, holding a card whose internal authentication key is zero. With
     * inPieces, the link hands on each of the reader's frames as its first 3 bytes and then the rest.
     */
    private BluetoothCardReader plugReader(byte[] aid, boolean inPieces) throws IOException {
        // The socket is made on the same remote device the app will connect to, so the shadow's
        // streams set here are the ones the app uses.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        // A Bluetooth link hands each write on at once; Robolectric's pipe wakes its reader only on flush.
        PipedInputStream fromApp = new PipedInputStream();
        shadow.setOutputStream(new PipedOutputStream(fromApp) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                super.write(b, off, len);
                flush();
            }
        });
        BluetoothCardReader reader = new BluetoothCardReader("V1.2");
        // The Card holds the ATR, the applet AID, and a 16-byte all-zero internal authentication
        // key.
        reader.putCard(new BluetoothCardReader.Card(ATR, aid, new byte[16]));
        final InputStream toApp = socket.getInputStream();
        final PipedOutputStream feeder = shadow.getInputStreamFeeder();
        // Whatever the reader sends goes into the feeder, which is what the app reads from the
        // socket's input stream. In pieces it passes through the filter below.
        reader.attach(fromApp, !inPieces ? feeder : new FilterOutputStream(feeder) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // This assumes every reader frame is at least 3 bytes long: the first 3 bytes are
                // written and flushed alone.
                feeder.write(b, off, 3);
                feeder.flush();
                // The test waits until the app has drained those 3 bytes, so the app really sees a
                // partial frame before the rest arrives.
                while (toApp.available() > 0) {
                    Thread.yield();
                }
                feeder.write(b, off + 3, len - 3);
            }
        });
        return reader;
    }

    private Map<String, Object> connect() {
        AppRunner.Answer connected = new AppRunner.Answer();
        // The first argument 2 picks the Bluetooth reader. The address must be ADDRESS, or there
        // is no plugged socket.
        module.connectDevice(2, ADDRESS, null, connected);
        return connected.map();
    }

    private static Map<String, Object> status(AppRunner.Answer answer) {
        answer.map();
        // Index 1 of the first callback call is the APDU status map, or null when the module gave
        // none, as before power-on.
        Object status = answer.calls.get(0)[1];
        return status == null ? null : ((ReadableMap) status).toHashMap();
    }

    @Test
    public void searchReportsFoundReadersUntilStopped() {
        shadowOf(device).setName("HD100");
        // The 10000 timeout only has to outlast the test. Discovery must be running right after
        // the call.
        module.searchDevice(10000, null, new AppRunner.Answer());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // The RSSI extra is a short, as Android sends it, and it comes back in the event as an
        // int.
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -40);
        runner.app.sendBroadcast(found);
        Map<String, Object> event = ((ReadableMap) runner.event("TTICCardDeviceFound")).toHashMap();
        assertEquals(ADDRESS, event.get("deviceId"));
        assertEquals("HD100", event.get("name"));
        assertEquals(-40, event.get("rssi"));

        AppRunner.Answer stopped = new AppRunner.Answer();
        module.stopSearchDevice(null, stopped);
        assertEquals(0, stopped.map().get("errCode"));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // The same device found again after stopSearchDevice must not produce a second event; the
        // count below stays at one.
        runner.app.sendBroadcast(found);
        AppRunner.await(() -> true);
        assertEquals(1, runner.events.stream().filter(e -> "TTICCardDeviceFound".equals(e[1])).count());
    }

    @Test
    public void readerSessionFromConnectToDisconnect() throws Exception {
        // Another application's AID: the applet selection fails and the MF selection carries the authentication.
        BluetoothCardReader reader = plugReader(new byte[]{(byte) 0xA0, 0, 0, 0, 0x03}, false);
        AppRunner.Answer answer = new AppRunner.Answer();
        module.connectDevice(2, null, null, answer);
        // Without an address the connect is refused with -1 before anything is opened.
        assertEquals(-1, answer.map().get("errCode"));
        assertEquals(0, connect().get("errCode"));

        AppRunner.Answer status = new AppRunner.Answer();
        module.getDeviceStatus(null, status);
        assertEquals(true, status.map().get("isConnected"));
        assertEquals(ADDRESS, status.map().get("deviceId"));
        // The version comes from the reader itself ("V1.2" given to its constructor), so the
        // module asked the device for it over the link.
        assertEquals("V1.2", status.map().get("version"));

        // APDUs wait for the card to be powered on.
        module.setConnectMode(2, null, null);
        AppRunner.Answer early = new AppRunner.Answer();
        module.sendAPDU("00A4000002" + "3F00", 0, null, early);
        // In mode 2, an APDU sent before connectCard is refused with the no-power status and no
        // status map.
        assertEquals(StatusCode.IFD_ICC_NoPower, early.map().get("errCode"));
        assertNull(early.calls.get(0)[1]);

        AppRunner.Answer card = new AppRunner.Answer();
        module.connectCard(null, card);
        assertEquals(0, card.map().get("errCode"));
        assertEquals("3b6a0000", card.map().get("atr"));
        AppRunner.Answer cardStatus = new AppRunner.Answer();
        module.getCardStatus(null, cardStatus);
        assertEquals(true, cardStatus.map().get("hasCard"));

        AppRunner.Answer apdu = new AppRunner.Answer();
        // Selecting AID D15600000009 misses this card's applet, so the card answers 6a82 with no
        // data. errCode is still 0, because the exchange itself worked.
        module.sendAPDU("00A4040006D15600000009", 0, null, apdu);
        assertEquals(0, apdu.map().get("errCode"));
        assertEquals("6a82", status(apdu).get("code"));
        assertEquals("", status(apdu).get("data"));

        // The card refuses the first authentication (nothing selected), then the applet, then takes the MF.
        AppRunner.Answer auth = new AppRunner.Answer();
        // Mode 2 sends every authentication step to the reader, even though the connect mode was
        // already 2.
        module.internalAuth("AAAAAAAAAAA=", 2, null, auth);
        assertEquals(0, auth.map().get("errCode"));
        // DES of a zero block under a zero key.
        assertEquals("8ca64de9c1b123a7", status(auth).get("data"));

        AppRunner.Answer shown = new AppRunner.Answer();
        // The argument before the callbacks is 2 here, which shows the text on the reader. The
        // test's own text is compared unchanged.
        module.showMessage("请刷卡", 0, 0, 2, null, shown);
        assertEquals(0, shown.map().get("errCode"));
        assertEquals("请刷卡", reader.getScreenText());
        AppRunner.Answer cleared = new AppRunner.Answer();
        module.clearScreen(0, 2, null, cleared);
        assertEquals(0, cleared.map().get("errCode"));
        assertEquals("", reader.getScreenText());
        AppRunner.Answer noScreen = new AppRunner.Answer();
        module.showMessage("x", 0, 0, 1, null, noScreen);
        // The same call with 1 there is refused with 4, and the reader's screen is left as it was.
        assertEquals(4, noScreen.map().get("errCode"));

        // The PIN is typed on the reader before the request, and the module returns it as plain
        // text.
        reader.typePin("123456");
        AppRunner.Answer pin = new AppRunner.Answer();
        module.getPlainTextPassword(null, pin);
        assertEquals(0, pin.map().get("errCode"));
        assertEquals("123456", pin.map().get("password"));

        AppRunner.Answer disconnected = new AppRunner.Answer();
        module.disconnectDevice(ADDRESS, null, disconnected);
        assertEquals(0, disconnected.map().get("errCode"));
        AppRunner.Answer after = new AppRunner.Answer();
        module.getDeviceStatus(null, after);
        // After disconnectDevice the status must report no connection, whatever the link still
        // holds.
        assertEquals(false, after.map().get("isConnected"));
    }

    @Test
    public void cardScanFollowsItsIntervalRulesAndADroppedReaderIsTold() throws Exception {
        plugReader(AID, false);
        assertEquals(0, connect().get("errCode"));

        AppRunner.Answer on = new AppRunner.Answer();
        // Switching the scan on finds the card at once and pushes TTICCardStatusChange with its
        // ATR.
        module.setScanCard(true, 100, null, on);
        assertEquals("设置成功", on.map().get("errMsg"));
        Map<String, Object> found = ((ReadableMap) runner.event("TTICCardStatusChange")).toHashMap();
        assertEquals(true, found.get("hasCard"));
        assertEquals("3b6a0000", found.get("atr"));

        AppRunner.Answer same = new AppRunner.Answer();
        // Each repeated or changed setting answers its own errMsg. The same state and interval are
        // a no-op, a negative interval is -1, and a new interval is stored.
        module.setScanCard(true, 100, null, same);
        assertEquals("已处于扫描状态，无需设置", same.map().get("errMsg"));
        AppRunner.Answer negative = new AppRunner.Answer();
        module.setScanCard(true, -1, null, negative);
        assertEquals(-1, negative.map().get("errCode"));
        AppRunner.Answer interval = new AppRunner.Answer();
        module.setScanCard(true, 300, null, interval);
        assertEquals("已更新扫描时间间隔", interval.map().get("errMsg"));
        // The interval is kept in a static field of the module's reader object, so it is checked
        // there.
        assertEquals(300, TTICCard.icCardOs.ScanCardTimeInterval);
        AppRunner.Answer off = new AppRunner.Answer();
        module.setScanCard(false, 0, null, off);
        assertEquals("设置成功", off.map().get("errMsg"));
        AppRunner.Answer offAgain = new AppRunner.Answer();
        module.setScanCard(false, 0, null, offAgain);
        assertEquals("已处于关闭扫描状态，无需设置", offAgain.map().get("errMsg"));

        // Device-status events are only pushed after this switch. The ACL broadcast for ADDRESS
        // then reports the reader as gone.
        module.enableDeviceStatusNotify(true, null, null);
        runner.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        Map<String, Object> dropped = ((ReadableMap) runner.event("TTICCardDeviceStatusChange")).toHashMap();
        assertEquals(ADDRESS, dropped.get("deviceId"));
        assertEquals(false, dropped.get("isConnected"));
        AppRunner.Answer after = new AppRunner.Answer();
        module.getDeviceStatus(null, after);
        // A dropped link also changes what getDeviceStatus answers, not only the pushed event.
        assertEquals(false, after.map().get("isConnected"));
    }

    @Test
    public void aReplyArrivingInPiecesIsRead() throws Exception {
        // Every reader reply now reaches the app split after its third byte.
        plugReader(AID, true);
        assertEquals(0, connect().get("errCode"));
        AppRunner.Answer card = new AppRunner.Answer();
        module.connectCard(null, card);
        // Both the ATR and the version still come back whole, so the app's frame reading joins the
        // pieces.
        assertEquals("3b6a0000", card.map().get("atr"));
        AppRunner.Answer status = new AppRunner.Answer();
        module.getDeviceStatus(null, status);
        assertEquals("V1.2", status.map().get("version"));
    }
}
