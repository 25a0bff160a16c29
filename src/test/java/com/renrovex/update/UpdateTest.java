/*
 * Exercises the app's update flow against the UpdateServer the runner serves, from the launcher's
 * check through download, MD5 check and install. Each test can edit the release JSON the server
 * answers with through release() before the app starts, then drives the launcher activity, the
 * DownloadService or TTUtility's update methods. Results are read from callbacks, started
 * activities and services, local broadcasts, shown dialogs and emitted React events. Downloads
 * finish later than the call that starts them, so the helpers that wait poll through
 * AppRunner.await.
 */
package com.renrovex.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.renrovex.fatboy.AppRunner;
import com.renrovex.fatboy.R;
import com.renrovex.fatboy.updateActivity;
import com.renrovex.react.TTUtility;
import com.renrovex.server.UpdateServer;
import com.renrovex.service.DownloadService;
import com.renrovex.util.AppDataUtils;
import com.renrovex.view.UpdateAppDialog;
import com.renrovex.view.commonPopupView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The launcher's update check, the download services and TTUtility's update methods, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The MIME type an install intent must carry to count in awaitInstall.
     */
    private static final String APK = "application/vnd.android.package-archive";
    private AppRunner runner;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
        // AppDataUtils is obtained through getInstance and outlives a single test, so its stored
        // downloaded version is cleared before each test.
        AppDataUtils.getInstance().setDownLoadApkVersion("");
        // FileProvider keeps the roots it read first; each test has its own external cache folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    private void release(String key, Object value) throws Exception {
        // Reads the whole release JSON, sets one key and writes it back; tests call it before
        // starting the app so the update check sees the new value.
        JSONObject release = new JSONObject(new String(Files.readAllBytes(runner.release.toPath()), StandardCharsets.UTF_8));
        release.put(key, value);
        Files.write(runner.release.toPath(), release.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The next install intent the app started, waited for. */
    private Intent awaitInstall() {
        Intent[] found = new Intent[1];
        AppRunner.await(() -> {
            Intent next;
            // Drains every started activity on each poll and keeps the last VIEW intent of the APK
            // type; any other start is discarded.
            while ((next = shadowOf(runner.app).getNextStartedActivity()) != null) {
                if (Intent.ACTION_VIEW.equals(next.getAction()) && APK.equals(next.getType())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static byte[] servedApk() throws Exception {
        // The file the server serves, which a finished download must match byte for byte.
        return Files.readAllBytes(new File(AppRunner.SERVER_DATA, "fatboy_update.apk").toPath());
    }

    /** The download service's broadcasts as {status, progress}. */
    private List<int[]> recordDownloadBroadcasts() {
        // A copy-on-write list, so the test can iterate it while the receiver may still be
        // appending.
        List<int[]> broadcasts = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(runner.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 marks an extra that was missing from the broadcast.
                broadcasts.add(new int[]{intent.getIntExtra("DownLoadStatus", -1), intent.getIntExtra("DownLoadProgress", -1)});
            }
        }, new IntentFilter("DOWNLOAD_NOTIFICATION_PROGRESS." + runner.app.getPackageName()));
        return broadcasts;
    }

    private static commonPopupView awaitPopup(String content) {
        commonPopupView[] found = new commonPopupView[1];
        AppRunner.await(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // Only a showing commonPopupView whose content text equals the given string
                // exactly counts.
                if (dialog instanceof commonPopupView && dialog.isShowing()
                        && content.equals(((TextView) dialog.findViewById(R.id.popup_content)).getText().toString())) {
                    found[0] = (commonPopupView) dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void assertNoUpdateDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof UpdateAppDialog);
        }
    }

    private Map<String, Object> call(java.util.function.Consumer<AppRunner.Answer> method) {
        AppRunner.Answer answer = new AppRunner.Answer();
        method.accept(answer);
        // Returns the callback's result as a map; the callers expect the method to have answered
        // by the time it returns.
        return answer.map();
    }

    @Test
    public void noNewerReleaseGoesOnToMainWithNothingToUpdate() throws Exception {
        // The release version now matches the installed 1.0.0, so nothing is newer.
        release("version", "V1.0.0");
        runner.start();
        // start() waits through the launcher to main; the launcher finishing shows that it did not
        // stop for a dialog.
        assertTrue(runner.launcher.get().isFinishing());
        assertNoUpdateDialog();
        Map<String, Object> check = call(a -> runner.react.getNativeModule(TTUtility.class).checkAppUpdate(null, a));
        assertEquals(0, check.get("errCode"));
        assertEquals(false, check.get("isAppScalable"));
        assertEquals("", check.get("updateUrl"));
    }

    @Test
    public void optionalUpdateGoesOnToMainAndIsOfferedToJavaScript() {
        // The unedited release offers 1.1.0 as an optional update: no dialog, but the check
        // reports it as available and not yet downloaded.
        runner.start();
        assertNoUpdateDialog();
        Map<String, Object> check = call(a -> runner.react.getNativeModule(TTUtility.class).checkAppUpdate(null, a));
        assertEquals(true, check.get("isAppScalable"));
        assertEquals(false, check.get("isReadyForInstall"));
        assertEquals("1.1.0", check.get("updateVersion"));
        assertEquals(runner.server.getBaseUrl() + "/app/download/fatboy_update.apk", check.get("updateUrl"));
    }

    @Test
    public void forcedUpdateShowsTheDialogThenDownloadsChecksAndInstalls() throws Exception {
        // A forced update makes the launcher show the update dialog and stay open, so launch() is
        // used instead of start().
        release("forceUpdate", 1);
        List<int[]> broadcasts = recordDownloadBroadcasts();
        updateActivity launcher = runner.launch();
        AppRunner.await(() -> ShadowDialog.getLatestDialog() instanceof UpdateAppDialog);
        UpdateAppDialog dialog = (UpdateAppDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(launcher.isFinishing());

        dialog.findViewById(R.id.update_btn).performClick();
        Intent install = awaitInstall();
        // The APK is handed over as a content URI of the app's FileProvider, with read permission
        // granted to the installer.
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.renrovex.fatboy.fileProvider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(servedApk(), Files.readAllBytes(new File(launcher.getExternalCacheDir(), "fatboy_appfile.apk").toPath()));
        // progress broadcasts up to 100, then the verified finish
        AppRunner.await(() -> !broadcasts.isEmpty() && broadcasts.get(broadcasts.size() - 1)[0] == 0);
        assertEquals(100, broadcasts.get(broadcasts.size() - 2)[1]);
        for (int[] b : broadcasts.subList(0, broadcasts.size() - 1)) {
            assertEquals(1, b[0]);
        }
        assertTrue(awaitPopup("下载完成").isShowing());
    }

    @Test
    public void downloadWithWrongMd5IsNotInstalled() throws Exception {
        release("forceUpdate", 1);
        // A digest that differs from the served file's, so the downloaded file fails the check.
        release("md5", "00000000000000000000000000000000");
        runner.launch();
        AppRunner.await(() -> ShadowDialog.getLatestDialog() instanceof UpdateAppDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.update_btn).performClick();
        awaitPopup("下载安装包校验失败,请重试");
        Intent next;
        // After the failure popup, no started activity may be a VIEW intent, so no install was
        // started.
        while ((next = shadowOf(runner.app).getNextStartedActivity()) != null) {
            assertFalse(Intent.ACTION_VIEW.equals(next.getAction()));
        }
    }

    @Test
    public void serverDownShowsRetryViewAndRetryChecksAgain() throws Exception {
        // The check goes to a port nothing listens on; the settings' port stays held, as other runs wait for it.
        int port;
        // Binds port 0 to get a free port, then closes it so that nothing listens there until
        // UpdateServer takes it at 700.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Bundle settings = shadowOf(runner.app.getPackageManager()).getInternalMutablePackageInfo(runner.app.getPackageName())
                .applicationInfo.metaData;
        // Overwrites the check URL in the app's manifest meta-data before launch, so the first
        // check fails to connect.
        settings.putString("CheckUpdateUrl", "http://127.0.0.1:" + port + "/app/checkUpdate");
        shadowOf((ConnectivityManager) runner.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        updateActivity launcher = runner.launch();
        View error = launcher.findViewById(R.id.check_update_network_error);
        AppRunner.await(() -> error.getVisibility() == View.VISIBLE);
        assertFalse(launcher.isFinishing());

        // Brings a server up on that same port, so the retry's request succeeds.
        UpdateServer back = new UpdateServer(runner.release, Files.createTempDirectory("uploads").toFile(), port);
        back.start();
        try {
            launcher.findViewById(R.id.net_Error_Retry_check_update).performClick();
            // Reaching main shows that the retried check went through; the server is stopped even
            // if that wait fails.
            runner.toMain();
        } finally {
            back.stop();
        }
        // The successful check stored the offered version.
        assertEquals("1.1.0", AppDataUtils.getInstance().getUpdateApkVersion());
    }

    @Test
    public void downloadUpdatePkgReportsEventsThenIsReadyAndInstalls() {
        runner.start();
        TTUtility utility = runner.react.getNativeModule(TTUtility.class);
        // The call only starts the download; it answers errCode 0 at once, and progress arrives
        // later as events.
        Map<String, Object> started = call(a -> utility.downloadUpdatePkg(null, null, null, false, false, null, a));
        assertEquals(0, started.get("errCode"));
        Map<?, ?> done = downloadEvent(0);
        // The first download event seen has status 1 (in progress), before the status 0 finish.
        assertEquals(1, ((Map<?, ?>) eventData(runner.event("TTUtilityDownloadUpdatePkgEvent"))).get("status"));
        // The event's md5 is the stored update MD5 in upper case.
        assertEquals(AppDataUtils.getInstance().getUpdateApkMd5().toUpperCase(), done.get("md5"));
        assertEquals(100, done.get("progress"));

        Map<String, Object> check = call(a -> utility.checkAppUpdate(null, a));
        assertEquals(true, check.get("isReadyForInstall"));
        String path = (String) check.get("installFilePath");
        // Once finished, checkAppUpdate reports the file as ready, at the same external-cache path
        // the launcher flow writes.
        assertEquals(new File(runner.main.get().getExternalCacheDir(), "fatboy_appfile.apk").getPath(), path);

        Map<String, Object> installed = call(a -> utility.installUpdatePkg(path, null, a));
        assertEquals(0, installed.get("errCode"));
        assertEquals("com.renrovex.fatboy.fileProvider", awaitInstall().getData().getAuthority());
    }

    @Test
    public void downloadUpdatePkgWithWrongMd5ReportsFailure() throws Exception {
        release("md5", "00000000000000000000000000000000");
        runner.start();
        TTUtility utility = runner.react.getNativeModule(TTUtility.class);
        call(a -> utility.downloadUpdatePkg(null, null, null, false, false, null, a));
        // A failed check ends with status 3 and no md5 in the event, and the file is not offered
        // as ready.
        assertNull(downloadEvent(3).get("md5"));
        assertEquals(false, call(a -> utility.checkAppUpdate(null, a)).get("isReadyForInstall"));
    }

    private static Object eventData(Object data) {
        // Event payloads may be a ReadableMap or a plain value; maps are converted so their fields
        // can be read.
        return data instanceof com.facebook.react.bridge.ReadableMap ? ((com.facebook.react.bridge.ReadableMap) data).toHashMap() : data;
    }

    /** The first TTUtilityDownloadUpdatePkgEvent with that status, waited for. */
    private Map<?, ?> downloadEvent(int status) {
        Map<?, ?>[] found = new Map<?, ?>[1];
        // Scans the events in the order they were sent and returns the first one with that status;
        // Integer.equals only matches boxed ints.
        AppRunner.await(() -> {
            for (Object[] e : runner.events) {
                if ("TTUtilityDownloadUpdatePkgEvent".equals(e[1]) && ((Map<?, ?>) eventData(e[2])).get("status").equals(status)) {
                    found[0] = (Map<?, ?>) eventData(e[2]);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    @Test
    public void updateAppDownloadsThroughDownloadServiceAndInstallsTheFile() throws Exception {
        runner.start();
        String url = runner.server.getBaseUrl() + "/app/download/fatboy_update.apk";
        Map<String, Object> started = call(a -> runner.react.getNativeModule(TTUtility.class).updateApp(url, null, a));
        assertEquals(0, started.get("errCode"));
        Intent start;
        // Other services may have been started first; this skips to DownloadService and throws if
        // none was started.
        do {
            start = shadowOf(runner.app).getNextStartedService();
        } while (!start.getComponent().getClassName().equals(DownloadService.class.getName()));
        // Robolectric does not run a started service by itself, so the test creates it from the
        // recorded intent and delivers one start command.
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);

        Intent install = awaitInstall();
        // This path hands over a file URI, unlike the content URI of the forced update.
        assertEquals("file", install.getData().getScheme());
        assertArrayEquals(servedApk(), Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }
}
