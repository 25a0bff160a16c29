/*
 * Runs the TTTIM native module end to end against the IM SDK's in-process server, calling it as
 * JavaScript does. setUp starts the app, takes the module from its React context and clears the
 * module's static SDK config. The call helper turns each Callback reply into a map, and login and
 * events build on it. Tests log users in and out in turn on one SDK instance so one identifier can
 * send and another can read. They check messages, push notifications and settings, status events
 * and error codes for bad arguments.
 */
package com.renrovex.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReadableMap;
import com.renrovex.fatboy.AppRunner;
import com.renrovex.fatboy.R;
import com.renrovex.util.AppDataUtils;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMServer;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMValueCallBack;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

/** TTTIM as JavaScript calls it in the running app, against the IM SDK stand-in's in-process server. */
@RunWith(RobolectricTestRunner.class)
public class TTTIMTest {
    private AppRunner runner;
    private TTTIM im;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
        runner.start();
        im = runner.react.getNativeModule(TTTIM.class);
        // Each test's application stands for a new process: the next login initialises the SDK with it.
        Field config = TTTIM.class.getDeclaredField("mTIMSDKConfig");
        config.setAccessible(true);
        // The null target works only because mTIMSDKConfig is static; if the field is renamed,
        // getDeclaredField throws and every test fails in setUp.
        config.set(null, null);
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    private static Map<String, Object> call(Consumer<Callback> method) {
        AppRunner.Answer answer = new AppRunner.Answer();
        method.accept(answer);
        return answer.map();
    }

    private Map<String, Object> login(String id) {
        // The signature is built from the identifier, so identifier "x" logs in with "sig-x"; the
        // other arguments stay empty or zero.
        return call(cb -> im.login("", id, "sig-" + id, 0, "", null, cb));
    }

    private List<Map<String, Object>> events(String name) {
        // Idling the main looper first lets any emits the module posted there reach runner.events
        // before the scan; each entry holds the event name at index 1 and its payload at index 2.
        shadowOf(Looper.getMainLooper()).idle();
        List<Map<String, Object>> found = new ArrayList<>();
        for (Object[] e : runner.events) {
            if (name.equals(e[1])) {
                found.add(((ReadableMap) e[2]).toHashMap());
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> map, String key) {
        // Unchecked cast: the bridge hands nested arrays back as lists of maps, and a wrong key
        // gives null rather than an exception here.
        return (List<Map<String, Object>>) map.get(key);
    }

    /** Sends a text from another identifier's conversation, as that user's own device would. */
    private static void sendFrom(TIMConversation conversation, String text) {
        TIMMessage msg = new TIMMessage();
        TIMTextElem elem = new TIMTextElem();
        elem.setText(text);
        msg.addElement(elem);
        // A send failure becomes an AssertionError carrying the SDK's description; success needs
        // no action because the tests read the result on the receiving side.
        conversation.sendMessage(msg, new TIMValueCallBack<TIMMessage>() {
            public void onError(int code, String desc) {
                throw new AssertionError(desc);
            }

            public void onSuccess(TIMMessage sent) {
            }
        });
    }

    @Test
    public void sentTextAndImageReachThePeerAsUnreadMessages() throws Exception {
        File png = new File(runner.app.getCacheDir(), "photo.png");
        // The picture is 1000 by 800 pixels, the same two numbers passed to sendImageMsg below.
        ImageIO.write(new BufferedImage(1000, 800, BufferedImage.TYPE_INT_RGB), "png", png);
        assertEquals(0, login("amy").get("errCode"));
        assertEquals(0, call(cb -> im.sendTextMsg(1, "ben", "hello", null, cb)).get("errCode"));
        assertEquals(0, call(cb -> im.sendImageMsg(1, "ben", 1000, 3, png.getPath(), 1, 800, null, cb)).get("errCode"));
        // Logging the sender out before the receiver logs in lets the test read the same
        // conversation from the other side in one process.
        assertEquals(0, call(cb -> im.logOut(null, cb)).get("errCode"));

        assertEquals(0, login("ben").get("errCode"));
        // The handle from getConversation is the key the later unread calls need; the cast fails
        // if the bridge answers with another number type.
        int handle = (Integer) call(cb -> im.getConversation(1, "amy", null, cb)).get("convHandle");
        // Two unread: the text and the image sent above.
        assertEquals(2, call(cb -> im.getUnReadMessageNum(handle, "amy", null, cb)).get("count"));
        Map<String, Object> unread = call(cb -> im.getLastUnReadMessages(handle, "amy", 10, null, cb));
        assertEquals(2, unread.get("count"));
        List<Map<String, Object>> messages = list(unread, "msgList");
        // Newest first: the image, then the text, both from amy.
        Map<String, Object> text = list(messages.get(1), "msgElemsList").get(0);
        assertEquals("amy", messages.get(1).get("sender"));
        assertEquals(1, messages.get(1).get("conversationType"));
        // In this reply the element's msgText is itself a JSON string whose own msgText field
        // holds the text; the incoming-message event below carries the plain text instead.
        assertEquals("hello", new JSONObject((String) text.get("msgText")).getString("msgText"));
        // The push text of a text message is the message's text.
        assertEquals("hello", messages.get(1).get("innerOfflinePushText"));
        Map<String, Object> image = list(messages.get(0), "msgElemsList").get(0);
        assertEquals(2, image.get("msgType"));
        List<Map<String, Object>> variants = list(image, "imageList");
        // Three size variants of the one image; the download check below expects exactly two of
        // them to get files.
        assertEquals(3, variants.size());
        // The large and the thumbnail variant are downloaded to the path the message names; the original is not.
        AppRunner.await(() -> events("TTTIMMsgImageDownloadEvent").size() == 2);
        // Each variant lands in a file of its own, as large as the event says.
        List<Map<String, Object>> downloads = events("TTTIMMsgImageDownloadEvent");
        assertNotEquals(downloads.get(0).get("imagePath"), downloads.get(1).get("imagePath"));
        for (Map<String, Object> done : downloads) {
            assertEquals(0, done.get("errCode"));
            // fileSize is read through Number because the bridge may hand it back as a double, and
            // the file on disk must be exactly that many bytes.
            assertEquals(((Number) done.get("fileSize")).longValue(), new File((String) done.get("imagePath")).length());
        }
        // Exactly one variant, the original, keeps an empty imagePath.
        assertEquals(1, variants.stream().filter(v -> "".equals(v.get("imagePath"))).count());
    }

    @Test
    public void incomingMessageIsSentToJavaScript() {
        login("cid");
        // The conversation is taken while the first user is logged in and keeps that user as
        // sender after the second user logs in, so the send below arrives as an incoming message.
        TIMConversation fromCid = TIMManager.getInstance().getConversation(TIMConversationType.C2C, "dan");
        login("dan");
        sendFrom(fromCid, "ping");
        // runner.event returns the payload of the named event; only the first message in its list
        // is checked.
        Map<String, Object> message = list(((ReadableMap) runner.event("TTTIMNewMessageEvent")).toHashMap(), "msgList").get(0);
        assertEquals("cid", message.get("sender"));
        // isSelf is false because the logged-in user is the receiver, not the sender.
        assertEquals(false, message.get("isSelf"));
        assertEquals("ping", list(message, "msgElemsList").get(0).get("msgText"));
    }

    @Test
    public void messageInTheBackgroundPostsTheOfflinePushNotification() {
        login("eve");
        TIMConversation fromEve = TIMManager.getInstance().getConversation(TIMConversationType.C2C, "fay");
        login("fay");
        // Pausing the activity puts the app in the background, where an incoming message becomes a
        // system notification instead of only a JavaScript event.
        runner.main.pause();
        sendFrom(fromEve, "see you");
        List<Notification> posted = shadowOf(runner.app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        // The notification title is the sender's identifier and its text is the message text.
        assertEquals("eve", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("see you", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        runner.main.resume();
    }

    @Test
    public void offlinePushSettingsAndVendorBussId() {
        login("gus");
        // A new user has the server's default settings.
        Map<String, Object> fresh = call(cb -> im.getOfflinePushCfg(null, cb));
        assertEquals(true, fresh.get("isEnable"));
        // Before any setting is saved, each sound is the system's default notification sound.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI.toString(), fresh.get("c2cSound"));
        // Empty strings for all four text arguments disable push and, as the next read shows,
        // leave all three sounds on the app's own raw sound.
        assertEquals(0, call(cb -> im.setOfflinePushCfg(false, "", "", "", "", null, cb)).get("errCode"));
        Map<String, Object> settings = call(cb -> im.getOfflinePushCfg(null, cb));
        assertEquals(false, settings.get("isEnable"));
        String sound = "android.resource://com.renrovex.fatboy/" + R.raw.tang;
        assertEquals(sound, settings.get("c2cSound"));
        assertEquals(sound, settings.get("groupSound"));
        assertEquals(sound, settings.get("videoSound"));

        // On a Huawei phone the IM push token is the Huawei token, once the phone has one.
        ShadowBuild.setManufacturer("HUAWEI");
        AppDataUtils.getInstance().setHuaweiToken("");
        // With the manufacturer set and an empty stored token, there is nothing to register, so
        // the call answers -1.
        assertEquals(-1, call(cb -> im.setOfflinePushBussId(0, 9, null, cb)).get("errCode"));
        runner.app.registerPush();
        // registerPush delivers the new token through the main looper; without this idle the next
        // call would still see the empty token.
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, Object> set = call(cb -> im.setOfflinePushBussId(0, 9, null, cb));
        assertEquals(0, set.get("errCode"));
        // The suffix of addMsg differs by manufacturer: 1002 on this one, 1001 on the next.
        assertTrue(((String) set.get("addMsg")).endsWith("1002"));
        // On a Xiaomi phone it is the Xiaomi registration id that the app's receiver stored.
        ShadowBuild.setManufacturer("Xiaomi");
        set = call(cb -> im.setOfflinePushBussId(0, 9, null, cb));
        assertEquals(0, set.get("errCode"));
        assertTrue(((String) set.get("addMsg")).endsWith("1001"));
        // A first argument of 5, where 0 succeeded, answers -2.
        assertEquals(-2, call(cb -> im.setOfflinePushBussId(5, 9, null, cb)).get("errCode"));
    }

    @Test
    public void connectionAndUserStatusEvents() {
        login("hal");
        ConnectivityManager network = runner.app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        runner.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling here delivers the offline broadcast while the network is still null; without it
        // both broadcasts might be handled after the network is restored and the disconnect event
        // lost.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(network).setActiveNetworkInfo(online);
        runner.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        List<Map<String, Object>> connection = events("TTTIMConnectStatusEvent");
        // Three events in order: connected at login, disconnected, then connected again.
        assertEquals(3, connection.size());
        assertEquals(TTTIM.TTTIMConnectStatusSuccess, connection.get(0).get("status"));
        assertEquals(TTTIM.TTTIMConnectStatusDisconnect, connection.get(1).get("status"));
        assertEquals(TTTIM.TTTIMConnectStatusSuccess, connection.get(2).get("status"));

        TIMServer.forceOffline("hal");
        login("hal");
        // A forced-offline user must log in again before the signature expiry can be reported.
        // That gives one status event for each, 0 for the forced logout and then 1 for the expiry.
        TIMServer.expireUserSig("hal");
        List<Map<String, Object>> status = events("TTTIMUserStatusEvent");
        assertEquals(2, status.size());
        assertEquals(0, status.get(0).get("status"));
        assertEquals(1, status.get(1).get("status"));
    }

    @Test
    public void badArgumentsAnswerErrors() {
        assertNotEquals(0, login("").get("errCode"));
        login("ivy");
        // A conversation type of 4 is refused with 1, while a null peer gets a different code, 3.
        assertEquals(1, call(cb -> im.getConversation(4, "jon", null, cb)).get("errCode"));
        assertEquals(3, call(cb -> im.getConversation(1, null, null, cb)).get("errCode"));
        assertEquals(1, call(cb -> im.sendTextMsg(0, "jon", "x", null, cb)).get("errCode"));
        // Handle 1 was never returned by getConversation here. It answers 1 from
        // getUnReadMessageNum but -1 from getLastUnReadMessages.
        assertEquals(1, call(cb -> im.getUnReadMessageNum(1, "jon", null, cb)).get("errCode"));
        assertEquals(-1, call(cb -> im.getLastUnReadMessages(1, "jon", 5, null, cb)).get("errCode"));
        // A conversation with nothing unread answers success and no messages.
        int handle = (Integer) call(cb -> im.getConversation(1, "jon", null, cb)).get("convHandle");
        Map<String, Object> none = call(cb -> im.getLastUnReadMessages(handle, "jon", 5, null, cb));
        assertEquals(0, none.get("errCode"));
        assertEquals(0, none.get("count"));
    }
}
