package com.renrovex.fatboy;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.renrovex.crash.LogCollector;
import com.renrovex.server.UpdateServer;
import com.renrovex.service.NativeDownLoadService;
import com.renrovex.util.AppDataUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The Android and JavaScript sides of the start and the tests: starts the update server stand-in on the port the
 * app's settings name, gives the app a signature, launches the launcher updateActivity as Android does, follows it to
 * MainActivity, and listens to the events the native side sends to JavaScript.
 */
public final class AppRunner {
    /**
     * Shared source data; each run works on a copy, so edits never reach it.
     */
    public static final File SERVER_DATA = new File("stubs/src/main/java/com/renrovex/server/data");

    public final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    public final UpdateServer server;
    public final File release;
    public ActivityController<updateActivity> launcher;
    public ActivityController<MainActivity> main;
    public ReactApplicationContext react;
    /** Every event sent to JavaScript: {viewTag (null for device events), name, data}. */
    public final List<Object[]> events = new CopyOnWriteArrayList<>();

    /** Starts the server with a copy of its release data (a test may edit it) and readies the app's host side. */
    public AppRunner() throws Exception {
        File dir = Files.createTempDirectory("server").toFile();
        // A test may edit release.json in the copy without touching SERVER_DATA.
        for (File f : SERVER_DATA.listFiles()) {
            Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        release = new File(dir, "release.json");
        // 18765 must match the port the app's settings name.
        server = new UpdateServer(release, new File(dir, "uploads"), 18765);
        // The port the settings name may still be held by another run on this machine: wait for it.
        for (long end = System.currentTimeMillis() + 120000; ; Thread.sleep(200)) {
            try {
                server.start();
                break;
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
        // Process-wide state the app keeps would outlive this test's application in Robolectric's sandbox.
        MainApplication.updateActivityInstance = null;
        // Cleared, these are built anew for this test's application on next use.
        ReflectionHelpers.setStaticField(AppDataUtils.class, "sInstance", null);
        ReflectionHelpers.setStaticField(LogCollector.class, "isInit", false);
        PackageManager pm = app.getPackageManager();
        // The installed package reports the server data's certificate as its signature.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(Files.readAllBytes(new File(SERVER_DATA, "signing-cert.der").toPath()))};
        // Install permission is granted, so haveInstallPermission answers true.
        shadowOf(pm).setCanRequestPackageInstalls(true);
        NativeDownLoadService service = Robolectric.buildService(NativeDownLoadService.class).create().get();
        // bindService for NativeDownLoadService connects straight to this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NativeDownLoadService.class), service.onBind(null));
        // Unbinding then does not call onServiceDisconnected, as on a device.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** Launches the launcher and answers its storage-permission request as granted. */
    public updateActivity launch() {
        launcher = Robolectric.buildActivity(updateActivity.class).setup();
        // 20000 must be the request code updateActivity asks for storage with.
        launcher.get().onRequestPermissionsResult(20000, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        return launcher.get();
    }

    /** Waits for the launcher to hand over, then brings MainActivity up with the intent it was given. */
    public MainActivity toMain() {
        // The launcher starts MainActivity itself; this only builds it from that intent.
        Intent intent = waitForStarted(MainActivity.class);
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        if (launcher != null && launcher.get().isFinishing()) {
            // Android destroys the launcher once it has finished; Robolectric leaves that to its caller.
            launcher.pause().stop().destroy();
        }
        // Events are recorded only from here on; anything sent before is not in events.
        react = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        react.addJSEventListener((viewTag, name, data) -> events.add(new Object[]{viewTag, name, data}));
        return main.get();
    }

    /** The full start: launcher, update check, MainActivity. */
    public MainActivity start() {
        launch();
        return toMain();
    }

    public Intent waitForStarted(Class<? extends Activity> activity) {
        Intent[] found = new Intent[1];
        await(() -> {
            Intent next;
            // Every started activity is drained; the last intent for the class wins and the others
            // are consumed.
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs the main looper until the condition holds (background threads go on meanwhile); fails after 20 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling runs posted main-thread work; background threads post back between rounds,
            // hence the 20 ms sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first event of that name sent to JavaScript, waited for. */
    public Object event(String name) {
        Object[] found = new Object[1];
        await(() -> {
            for (Object[] e : events) {
                if (name.equals(e[1])) {
                    // The data may be null; finding the name alone ends the wait.
                    found[0] = e[2];
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** A JavaScript callback that keeps what it was called with. */
    public static final class Answer implements Callback {
        public final List<Object[]> calls = new CopyOnWriteArrayList<>();

        @Override
        public void invoke(Object... args) {
            calls.add(args);
        }

        /** The result map of the first call, waited for. */
        public Map<String, Object> map() {
            await(() -> !calls.isEmpty());
            // The first argument of the first call must be a ReadableMap.
            return ((ReadableMap) calls.get(0)[0]).toHashMap();
        }
    }

    public void stop() {
        if (main != null) {
            main.pause().stop().destroy();
        }
        // toMain may already have destroyed the launcher, hence the check.
        if (launcher != null && !launcher.get().isDestroyed()) {
            launcher.pause().stop().destroy();
        }
        server.stop();
        // The delayed start-up threads of MainApplication and MainActivity (log upload, splash) would wake in a later
        // test, under an application that is gone.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                // startsWith also matches nested and anonymous classes, such as MainActivity$1.
                if (frame.getClassName().startsWith(MainApplication.class.getName())
                        || frame.getClassName().startsWith(MainActivity.class.getName())) {
                    thread.interrupt();
                    break;
                }
            }
        }
    }

    /** The names of the registered native modules and view managers. */
    public List<String> registered() {
        List<String> names = new ArrayList<>();
        // Modules come before view managers.
        react.getNativeModules().forEach(m -> names.add(m.getName()));
        react.getViewManagers().forEach(m -> names.add(m.getName()));
        return names;
    }
}
