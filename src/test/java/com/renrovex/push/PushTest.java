/*
 * Drives the app's vendor push paths under Robolectric and checks what reaches JavaScript, either
 * as TTAppMsgReceived events or as registration ids. Each test starts an AppRunner and resets
 * TTUtility's push state, and most then mark JavaScript as loaded through jsRegisterEvent. Helpers
 * produce each kind of input: a Huawei broadcast, an OPPO service start, or a notification click
 * routed through PushActivity. received() drains the main looper before it filters runner.events,
 * so call it after the pushes it should see. Messages that arrive before JavaScript loads are held
 * and handed on later, and the tests advance the clock to release them.
 */
package com.renrovex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.ReadableMap;
import com.renrovex.fatboy.AppRunner;
import com.renrovex.fatboy.MainActivity;
import com.renrovex.react.TTUtility;
import com.renrovex.util.AppDataUtils;
import com.renrovex.util.oppoPushMessageService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Vendor push in the running app: registration ids, and messages and clicks handed to JavaScript. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Created fresh in setUp and stopped in tearDown for every test.
     */
    private AppRunner runner;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
        runner.start();
        // JavaScript of this run has not loaded yet.
        TTUtility.pushServerInitVar();
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    /**
     * Calls jsRegisterEvent as loaded JavaScript does and asserts it answered errCode 0. It then
     * idles the main looper, so any work that call posted has run before the test goes on.
     */
    private void jsLoaded() {
        AppRunner.Answer answer = new AppRunner.Answer();
        runner.react.getNativeModule(TTUtility.class).jsRegisterEvent(1, null, answer);
        assertEquals(0, answer.map().get("errCode"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper so posted deliveries land first. It then keeps only events whose name
     * in slot 1 is TTAppMsgReceived, turns their payload in slot 2 into a map, and keeps the order
     * of runner.events.
     */
    private List<Map<String, Object>> received() {
        shadowOf(Looper.getMainLooper()).idle();
        List<Map<String, Object>> found = new ArrayList<>();
        for (Object[] e : runner.events) {
            if ("TTAppMsgReceived".equals(e[1])) {
                found.add(((ReadableMap) e[2]).toHashMap());
            }
        }
        return found;
    }

    /**
     * Broadcasts an explicit intent to this app's package. A byte[] value is put as a byte-array
     * extra; any other value is cast to String, so a value of another type throws
     * ClassCastException.
     */
    private void huawei(String action, String key, Object value) {
        Intent intent = new Intent(action).setPackage(runner.app.getPackageName());
        if (value instanceof byte[]) {
            intent.putExtra(key, (byte[]) value);
        } else {
            intent.putExtra(key, (String) value);
        }
        runner.app.sendBroadcast(intent);
    }

    private void huaweiPassThrough(String json) {
        // Huawei pass-through messages carry their body as UTF-8 bytes in msg_data.
        huawei("com.huawei.android.push.intent.RECEIVE", "msg_data", json.getBytes(StandardCharsets.UTF_8));
    }

    private void oppo(String messageType, String content) {
        Intent intent = new Intent("com.coloros.mcs.action.RECEIVE_MCS_MESSAGE")
                .putExtra("messageType", messageType).putExtra("content", content);
        // Builds the OPPO message service with the intent and runs one start command, so the
        // message is handled inside this call.
        Robolectric.buildService(oppoPushMessageService.class, intent).create().startCommand(0, 1);
    }

    /** A click on a notification that opens the push screen, which hands it on to the running MainActivity. */
    private void pushScreenClick(String data, String extra) {
        Intent click = new Intent(runner.app, PushActivity.class).putExtra("data", data).putExtra("extra", extra);
        // PushActivity must finish at once after passing the click on; the assertion fails if it
        // stays open.
        assertTrue(Robolectric.buildActivity(PushActivity.class, click).setup().get().isFinishing());
        // Hands the MainActivity intent that PushActivity started to the already running main
        // activity as a new intent, not as a fresh launch.
        runner.main.newIntent(runner.waitForStarted(MainActivity.class));
    }

    /**
     * Compares the four fields each pushed message carries; an expected data of null matches a
     * missing or null key.
     */
    private static void assertMessage(Map<String, Object> got, int msgType, int notiMsgType, String data, String extra) {
        assertEquals(msgType, got.get("msgType"));
        assertEquals(notiMsgType, got.get("NotiMsgType"));
        assertEquals(data, got.get("data"));
        assertEquals(extra, got.get("extra"));
    }

    @Test
    public void vendorRegistrationReachesAppData() {
        // AppDataUtils is a singleton, so the three ids are cleared first; each non-empty check
        // then shows the registration ran in this test.
        AppDataUtils data = AppDataUtils.getInstance();
        data.setHuaweiToken("");
        data.setOPPOPushRegisterId("");
        data.setVIVOPushRegId("");
        // The manufacturer reported by Build decides which vendor's id jsLoaded fills in, so each
        // id is checked right after its own switch.
        ShadowBuild.setManufacturer("HUAWEI");
        jsLoaded();
        assertFalse(data.getHuaweiToken().isEmpty());
        ShadowBuild.setManufacturer("OPPO");
        jsLoaded();
        assertFalse(data.getOPPOPushRegisterId().isEmpty());
        ShadowBuild.setManufacturer("vivo");
        jsLoaded();
        assertFalse(data.getVIVOPushRegId().isEmpty());
    }

    @Test
    public void xiaomiRegistrationReachesJavaScript() {
        // Push type 4 is set before JavaScript loads; the test then expects a Xiaomi id in
        // AppDataUtils and the same id in the TTAppRegisterPushSuccessed event.
        runner.react.getNativeModule(TTUtility.class).setPushMsgType(4, null, new AppRunner.Answer());
        jsLoaded();
        Map<String, Object> registered = ((ReadableMap) runner.event("TTAppRegisterPushSuccessed")).toHashMap();
        assertFalse(AppDataUtils.getInstance().getXiaomiRegId().isEmpty());
        assertEquals(AppDataUtils.getInstance().getXiaomiRegId(), registered.get("miPushRegId"));
    }

    @Test
    public void clickThatStartsMainActivityReachesJavaScript() {
        // The main activity is torn down, so the click has to launch MainActivity afresh rather
        // than reach a running one.
        runner.main.pause().stop().destroy();
        Intent click = new Intent(runner.app, PushActivity.class).putExtra("data", "order 14").putExtra("extra", "{\"route\":\"cold\"}");
        Robolectric.buildActivity(PushActivity.class, click).setup();
        // Creates MainActivity from the intent PushActivity started, so the click's data arrives
        // in the launch intent.
        runner.main = Robolectric.buildActivity(MainActivity.class, runner.waitForStarted(MainActivity.class)).setup();
        jsLoaded();
        // The click is handed on only after time passes, so the clock moves two seconds before
        // events are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        List<Map<String, Object>> got = received();
        assertEquals(1, got.size());
        assertMessage(got.get(0), 1, 0, "order 14", "{\"route\":\"cold\"}");
    }

    @Test
    public void messagesAndClicksReachLoadedJavaScript() {
        jsLoaded();
        // These five inputs are expected as five events in the same order; the timeStamp travels
        // as its own field.
        huaweiPassThrough("{\"ext\":\"order 7\",\"timeStamp\":\"1700000000\"}");
        huawei("com.huawei.android.push.intent.CLICK", "pushMsg", "order 8");
        oppo("spt", "order 9");
        oppo("app", "order 10");
        pushScreenClick("order 11", "{\"id\":11}");
        // Neither a pass-through that is not JSON nor an intent that no push carries reaches JavaScript.
        huaweiPassThrough("not json");
        runner.main.newIntent(new Intent(runner.app, MainActivity.class));

        List<Map<String, Object>> got = received();
        assertEquals(5, got.size());
        // Pass-through messages arrive with msgType 3, NotiMsgType 2, empty data and the ext text
        // as extra. The Huawei click has no data at all, and an OPPO app message puts its content
        // in both data and extra.
        assertMessage(got.get(0), 3, 2, "", "order 7");
        assertEquals("1700000000", got.get(0).get("timeStamp"));
        assertMessage(got.get(1), 4, 0, null, "order 8");
        assertMessage(got.get(2), 3, 2, "", "order 9");
        assertMessage(got.get(3), 2, 0, "order 10", "order 10");
        assertMessage(got.get(4), 1, 0, "order 11", "{\"id\":11}");
    }

    @Test
    public void messagesWaitUntilJavaScriptLoads() {
        // Both inputs arrive before jsLoaded, so nothing may be sent yet, and the queue must keep
        // their order.
        huaweiPassThrough("{\"ext\":\"order 12\",\"timeStamp\":\"1700000001\"}");
        pushScreenClick("order 13", "{\"id\":13}");
        assertTrue(received().isEmpty());

        jsLoaded();
        // The queue hands on one message a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        List<Map<String, Object>> got = received();
        assertEquals(2, got.size());
        assertMessage(got.get(0), 3, 2, "", "order 12");
        assertEquals("1700000001", got.get(0).get("timeStamp"));
        assertMessage(got.get(1), 1, 0, "order 13", "{\"id\":13}");
    }
}
