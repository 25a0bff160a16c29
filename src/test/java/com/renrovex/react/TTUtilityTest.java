/*
 * Drives the TTUtility native module in a running app, calling it as JavaScript does and reading
 * each reply through an AppRunner.Answer. setUp only builds the AppRunner. Each test calls start()
 * itself, after it has set up anything the app must find at launch: an edited release file,
 * granted permissions, secure settings or build fields. The checks cover version and bundle
 * status, theme colours, identifiers, permission checks, Wi-Fi, calls, screenshots, the launch
 * sequence, notifications and GPS settings. Some of them drive Android screens and the main looper
 * by hand.
 */
package com.renrovex.react;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.renrovex.fatboy.AppRunner;
import com.renrovex.fatboy.MainActivity;
import com.renrovex.fatboy.SplashScreen;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.PermissionActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** TTUtility as the JavaScript side calls it in the running app. */
@RunWith(RobolectricTestRunner.class)
public class TTUtilityTest {
    private AppRunner runner;
    private MainActivity main;
    private TTUtility utility;

    @Before
    public void setUp() throws Exception {
        // The runner is not started here, so a test can change what the app reads at launch before
        // calling start().
        runner = new AppRunner();
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    private void start() {
        // start() returns the launched MainActivity, which the call and screenshot tests need; the
        // module is only available from the React context after launch.
        main = runner.start();
        utility = runner.react.getNativeModule(TTUtility.class);
    }

    private static JavaOnlyMap options() {
        // A fresh empty options map for each call, so a key put for one call never reaches
        // another.
        return new JavaOnlyMap();
    }

    private Map<String, Object> checkAccess(int type) {
        AppRunner.Answer answer = new AppRunner.Answer();
        // checkAccess reports the permission state for one numeric type through the "status" key
        // of its answer.
        utility.checkAccessPermission(type, options(), answer);
        return answer.map();
    }

    @Test
    public void appVersionWithAndWithoutVersionCode() {
        start();
        AppRunner.Answer plain = new AppRunner.Answer();
        utility.getAppVersion(options(), plain);
        assertEquals(0, plain.map().get("errCode"));
        assertEquals("1.0.0", plain.map().get("version"));
        // Without the versionCode option the key is absent, not empty.
        assertFalse(plain.map().containsKey("versionCode"));

        JavaOnlyMap withCode = options();
        withCode.putBoolean("versionCode", true);
        AppRunner.Answer coded = new AppRunner.Answer();
        utility.getAppVersion(withCode, coded);
        assertEquals("1.0.0", coded.map().get("version"));
        // When asked for, versionCode comes back as a string, "1", not a number.
        assertEquals("1", coded.map().get("versionCode"));
    }

    @Test
    public void jsBundleStatusTakesThemeColoursFromTheUpdateServerOverTheManifest() throws Exception {
        JSONObject release = new JSONObject(new String(Files.readAllBytes(runner.release.toPath()), StandardCharsets.UTF_8));
        release.put("themeColor", "00AA00").put("themeReserveColor", "#12345678");
        // The release file is rewritten before start() so the app reads these colours when it
        // launches.
        Files.write(runner.release.toPath(), release.toString().getBytes(StandardCharsets.UTF_8));
        start();
        AppRunner.Answer answer = new AppRunner.Answer();
        utility.isNeedUpdateJS(options(), answer);
        Map<String, Object> status = answer.map();
        assertEquals(0, status.get("errCode"));
        // The server offers JS version 3; no CodePush bundle is installed.
        assertEquals(true, status.get("isNeedUpdate"));
        assertEquals(3, status.get("serverJSVer"));
        assertEquals(0, status.get("localCodePushJSVer"));
        // A six-digit colour sent without '#' is accepted and comes back with the '#' added, while
        // the eight-digit reserve colour below is rejected.
        assertEquals("#00AA00", status.get("themeColor"));
        // Not sent, or not #RRGGBB: the manifest's colour, its leading "A" stripped.
        assertEquals("#104E8B", status.get("themeDeepColor"));
        assertEquals("#FF8C00", status.get("themeReserveColor"));
    }

    @Test
    public void appBaseStatusPlatformIdAndCheckSum() {
        start();
        AppRunner.Answer base = new AppRunner.Answer();
        utility.getAppBaseStatus(options(), base);
        Map<String, Object> status = base.map();
        // With the release file untouched, the theme colours below are the same as the defaults
        // the JS-status test falls back to.
        assertEquals(true, status.get("isAppSignCorrect"));
        assertEquals("FATBOY", status.get("appCode"));
        assertEquals("local-deployment-key", status.get("codePushDeploymentKey"));
        assertEquals(1, status.get("pushType"));
        assertEquals(3, status.get("serverJSVer"));
        assertEquals("#1E90FF", status.get("themeColor"));
        assertEquals("#104E8B", status.get("themeDeepColor"));
        assertEquals("#FF8C00", status.get("themeReserveColor"));

        AppRunner.Answer platform = new AppRunner.Answer();
        utility.getPlatformId(options(), platform);
        assertEquals("FATBOY", platform.map().get("platformId"));
        assertEquals("local-deployment-key", platform.map().get("codePushDeploymentKey"));
        // The deployment key is answered under two keys that differ only in the case of the first
        // letter.
        assertEquals("local-deployment-key", platform.map().get("CodePushDeploymentKey"));

        AppRunner.Answer checkSum = new AppRunner.Answer();
        utility.getCheckSum(options(), checkSum);
        // The expected checksum is a fixed value for this test app.
        assertEquals("K76anpwq23", checkSum.map().get("checkSum"));
    }

    @Test
    public void permissionTypesCheckedDirectly() {
        start();
        NotificationManager notifications = (NotificationManager) runner.app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).setNotificationsEnabled(true);
        // Types 7 to 10 are checked directly, with no request screen. With notifications on, 7, 8
        // and 9 report 3 and type 10 reports 6.
        assertEquals(3, checkAccess(7).get("status"));
        assertEquals(3, checkAccess(8).get("status"));
        assertEquals(3, checkAccess(9).get("status"));
        assertEquals(6, checkAccess(10).get("status"));

        shadowOf(notifications).setNotificationsEnabled(false);
        shadowOf(runner.app.getPackageManager()).setCanRequestPackageInstalls(false);
        // With notifications off and package installs not allowed, types 7 and 9 drop to 1; type 8
        // is not checked again.
        assertEquals(1, checkAccess(7).get("status"));
        assertEquals(1, checkAccess(9).get("status"));
    }

    private static String[] concat(String[]... groups) {
        // Flattens several permission arrays into one, in order, for a single grantPermissions
        // call.
        return Arrays.stream(groups).flatMap(Arrays::stream).toArray(String[]::new);
    }

    @Test
    public void requestedPermissionGroupsGranted() {
        // Granting two plain permissions plus the five groups before launch lets every type from 0
        // to 6 answer 3 without a request screen.
        shadowOf(runner.app).grantPermissions(concat(new String[]{Manifest.permission.INTERNET, Manifest.permission.BLUETOOTH},
                Permission.Group.LOCATION, Permission.Group.CONTACTS, Permission.Group.CAMERA,
                Permission.Group.STORAGE, Permission.Group.MICROPHONE));
        start();
        for (int type = 0; type <= 6; type++) {
            Map<String, Object> result = checkAccess(type);
            assertEquals("type " + type, 0, result.get("errCode"));
            assertEquals("type " + type, 3, result.get("status"));
        }
    }

    @Test
    public void requestedPermissionGroupsDenied() {
        start();
        // Location, contacts, camera, storage, microphone: each group is asked for in AndPermission's request
        // screen, and the user refuses.
        String[][] groups = {null, Permission.Group.LOCATION, Permission.Group.CONTACTS, Permission.Group.CAMERA,
                Permission.Group.STORAGE, null, Permission.Group.MICROPHONE};
        for (int type : new int[]{1, 2, 3, 4, 6}) {
            AppRunner.Answer answer = new AppRunner.Answer();
            utility.checkAccessPermission(type, options(), answer);
            // The module starts AndPermission's request activity; the test takes the started
            // intent and builds that activity itself, and setup() runs the lifecycle that issues
            // the request.
            Intent request = runner.waitForStarted(PermissionActivity.class);
            PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
            String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
            assertArrayEquals(groups[type], asked);
            int[] refused = new int[asked.length];
            Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
            // Each requested permission is refused, under request code 1.
            screen.onRequestPermissionsResult(1, asked, refused);
            // The answer is delivered after a short delay on the main looper, so 300 ms of idle
            // time is let pass before reading it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertEquals("type " + type, 1, answer.map().get("status"));
        }
    }

    @Test
    public void uniqueAndDeviceIdentifier() throws Exception {
        Settings.Secure.putString(runner.app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e3f2a1b9c8d7e6f");
        ShadowBuild.setManufacturer("HUAWEI");
        ShadowBuild.setModel("ALP-AL00");
        // ANDROID_ID, manufacturer and model are all set before launch so the module reads these
        // values.
        start();
        AppRunner.Answer unique = new AppRunner.Answer();
        utility.getUniqueIdentifier(options(), unique);
        // The unique identifier is the ANDROID_ID value set above, unchanged.
        assertEquals("5e3f2a1b9c8d7e6f", unique.map().get("uniqueIdentifier"));

        AppRunner.Answer device = new AppRunner.Answer();
        utility.getDeviceIndentifier(options(), device);
        assertEquals("Android", device.map().get("phoneType"));
        assertEquals("HUAWEI", device.map().get("manufacturer"));
        // phoneName is a readable name that differs from the raw model string, which comes back
        // separately as phoneModel.
        assertEquals("Huawei Mate 10", device.map().get("phoneName"));
        assertEquals("ALP-AL00", device.map().get("phoneModel"));
    }

    @Test
    public void connectedWifi() {
        // Fine location is granted first; the answer reports it as PermissionStatus 3.
        shadowOf(runner.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        ConnectivityManager connectivity = (ConnectivityManager) runner.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network must be a connected Wi-Fi one, or the Wi-Fi details below would not
        // apply.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("renrovex-office");
        shadowOf(wifi).setBSSID("0a:1b:2c:3d:4e:5f");
        // 5180 MHz lies in the 5 GHz band, so the answer sets is5GHz true and is24GHz false.
        shadowOf(wifi).setFrequency(5180);
        shadowOf((WifiManager) runner.app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        AppRunner.Answer answer = new AppRunner.Answer();
        utility.getCurrentConnectedWifi(options(), answer);
        Map<String, Object> result = answer.map();
        assertEquals(0, result.get("errCode"));
        assertEquals(3, result.get("PermissionStatus"));
        assertEquals("renrovex-office", result.get("ssid"));
        assertEquals("0a:1b:2c:3d:4e:5f", result.get("bssid"));
        assertEquals(5180, result.get("frequency"));
        assertEquals(true, result.get("is5GHz"));
        assertEquals(false, result.get("is24GHz"));
    }

    @Test
    public void phoneCall() {
        // With CALL_PHONE granted, the module starts an ACTION_CALL intent from the main activity,
        // checked below.
        shadowOf(runner.app).grantPermissions(Manifest.permission.CALL_PHONE);
        start();
        AppRunner.Answer answer = new AppRunner.Answer();
        utility.callPhone("10086", options(), answer);
        assertEquals(0, answer.map().get("errCode"));
        assertEquals(true, answer.map().get("result"));
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());
    }

    @Test
    public void screenShot() throws Exception {
        start();
        int screenWidth = main.getResources().getDisplayMetrics().widthPixels;
        AppRunner.Answer answer = new AppRunner.Answer();
        // Asks for more than the screen holds to the right: the shot stops at its edge.
        utility.screenShot(screenWidth - 30, 10, 100, 40, false, options(), answer);
        Map<String, Object> result = answer.map();
        assertEquals(0, result.get("errCode"));
        // The shot is always saved to the same name under the app's cache_image folder on external
        // storage.
        File shot = new File(Environment.getExternalStorageDirectory(), "com.renrovex.fatboy/cache_image/screenShot.png");
        assertEquals(shot.getPath(), result.get("filePath"));
        Bitmap png = BitmapFactory.decodeFile(shot.getPath());
        assertEquals(30, png.getWidth());
        assertEquals(40, png.getHeight());
    }

    @Test
    public void jsLandingPageLoadedHidesSplashRegistersPushAndRestoresTheBackground() {
        // The launch screen and the JS-loaded flag are statics that an earlier test's app may have left set.
        SplashScreen.hide(null);
        shadowOf(Looper.getMainLooper()).idle();
        TTUtility.pushServerInitVar();
        start();
        // The launch screen is the latest dialog shown while the app starts.
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        Drawable before = main.getWindow().getDecorView().getBackground();

        AppRunner.Answer answer = new AppRunner.Answer();
        // The first jsRegisterEvent call marks JS as loaded on both TTUtility and the application.
        // It sends the push-register broadcast and hides the launch screen.
        utility.jsRegisterEvent(1, options(), answer);
        assertEquals(0, answer.map().get("errCode"));
        assertTrue(TTUtility.getJsLoadComplete());
        assertTrue(runner.app.mIsJsLoaded);
        Intent register = null;
        // Only the last broadcast with the push receive action is kept; the check is that its
        // command extra is "register".
        for (Intent sent : shadowOf(runner.app).getBroadcastIntents()) {
            if ("com.xiaomi.mipush.RECEIVE_MESSAGE".equals(sent.getAction())) {
                register = sent;
            }
        }
        assertNotNull(register);
        assertEquals("register", register.getStringExtra("command"));
        // The launch screen is hidden through the main looper, so it is still showing until this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(splash.isShowing());

        // setWindowBackground counts the launch stages: at the second, the window turns white 3 s later.
        utility.jsRegisterEvent(1, options(), new AppRunner.Answer());
        // The white background is set 3 seconds after the second call, so exactly that much looper
        // time is run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Drawable after = main.getWindow().getDecorView().getBackground();
        assertNotSame(before, after);
        // The new background is an opaque white ColorDrawable, 0xFFFFFFFF.
        assertEquals(0xFFFFFFFF, ((ColorDrawable) after).getColor());
    }

    @Test
    public void moveToBackground() {
        start();
        AppRunner.Answer answer = new AppRunner.Answer();
        utility.moveAppToBackground(options(), answer);
        assertEquals(0, answer.map().get("errCode"));
        assertEquals(true, answer.map().get("result"));
    }

    @Test
    public void localNotification() {
        start();
        JavaOnlyMap extra = options();
        extra.putString("orderId", "A1001");
        AppRunner.Answer answer = new AppRunner.Answer();
        // The notification extra is a map with one key, and the last argument is the empty options
        // map.
        utility.showLocalNotification("订单", "您的订单已发货", "刚刚", 0, true, true, false, extra, options(), answer);
        assertEquals(0, answer.map().get("errCode"));
        NotificationManager manager = (NotificationManager) runner.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under id 1.
        Notification shown = shadowOf(manager).getNotification(1);
        // The title is shown with a trailing "." added.
        assertEquals("订单.", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("您的订单已发货", shown.extras.getString(Notification.EXTRA_TEXT));
        // It goes to channel "1", which is created with its own channel name.
        assertEquals("1", shown.getChannelId());
        assertEquals("本地通知", manager.getNotificationChannel("1").getName());

        // a tap brings MainActivity up, which hands the notification to JavaScript, with or without an extra map
        runner.main.newIntent(shadowOf(shown.contentIntent).getSavedIntent());
        shown.contentIntent.cancel(); // Android replaces the extras of an updated pending intent, Robolectric merges them
        // The second notification reuses id 1 and passes null for the extra map.
        utility.showLocalNotification("订单", "已签收", "刚刚", 0, true, true, false, null, options(), new AppRunner.Answer());
        runner.main.newIntent(shadowOf(shadowOf(manager).getNotification(1).contentIntent).getSavedIntent());
        List<Map<String, Object>> received = new ArrayList<>();
        for (Object[] e : runner.events) {
            if ("TTAppMsgReceived".equals(e[1])) {
                received.add(((ReadableMap) e[2]).toHashMap());
            }
        }
        assertEquals(2, received.size());
        assertEquals("您的订单已发货", received.get(0).get("data"));
        // The extra map reaches JavaScript as its string form, and as null when no map was given.
        assertEquals("{orderId=A1001}", received.get(0).get("extraUserInfo"));
        assertEquals("已签收", received.get(1).get("data"));
        assertEquals(null, received.get(1).get("extraUserInfo"));
    }

    @Test
    public void gpsSettingsAnswerOnTheNextResume() {
        start();
        LocationManager location = (LocationManager) runner.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AppRunner.Answer answer = new AppRunner.Answer();
        utility.openGpsSettings(options(), answer);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(runner.app).getNextStartedActivity().getAction());
        // The settings page is opened but nothing is answered yet; the reply waits for the
        // activity to resume.
        assertTrue(answer.calls.isEmpty());

        // The user switches GPS on in the settings page and comes back.
        runner.main.pause();
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // On resume the module checks GPS again and answers the waiting callback with the new
        // state.
        runner.main.resume();
        assertEquals(0, answer.map().get("errCode"));
        assertEquals(true, answer.map().get("gpsEnabled"));
    }
}
