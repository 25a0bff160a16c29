package com.renrovex.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.renrovex.crash.CrashHandler;
import com.renrovex.fatboy.AppRunner;
import com.renrovex.tools.InnerTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** An uncaught exception is written to a crash file by the app's crash handler, and the next start uploads it to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    private AppRunner runner;
    private Thread.UncaughtExceptionHandler installed;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
        // Kept so tearDown can restore the process-wide handler that this test replaces.
        installed = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(installed);
        runner.stop();
    }

    @Test
    public void uncaughtExceptionIsWrittenToACrashFileThenUploaded() throws Exception {
        // MainApplication.onCreate installed the handler once per test in this one process; hand it a fresh
        // previous handler to pass the exception on to (the process's own would end the test run).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<Throwable> passedOn = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn.add(ex));
        CrashHandler.getInstance(runner.app).init();
        // init makes the crash handler the default, with the lambda above as the handler it passes
        // exceptions on to.
        assertSame(CrashHandler.getInstance(runner.app), Thread.getDefaultUncaughtExceptionHandler());

        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("update check crashed");
        });
        crashing.start();
        // The handler runs on the crashing thread, so after join the file is written and the
        // exception passed on.
        crashing.join();
        assertEquals("update check crashed", passedOn.get(0).getMessage());

        File[] files = new File(Environment.getExternalStorageDirectory(), runner.app.getPackageName() + "/crash").listFiles();
        assertEquals(1, files.length);
        // The name holds a four-digit year, month and day, then six digits of time.
        assertTrue(files[0].getName().matches("crash-\\d{4}-\\d{2}-\\d{2}-\\d{6}\\.html"));
        String report = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);

        // This run ends with its start-up threads; the next start uploads the crash by itself, 5 s after it starts.
        runner.stop();
        runner = new AppRunner();
        // The fresh runner is not started. Only the application's own onCreate runs, and it
        // uploads the crash after 5 s.
        runner.app.onCreate();
        // The app deletes the crash file once the server has taken it.
        AppRunner.await(() -> !files[0].exists());
        Map<String, String> upload = runner.server.getUploads().get(0);
        assertEquals("/log/submitCrashInfo", upload.get("uploadPath"));
        assertEquals("java.lang.IllegalStateException: update check crashed", upload.get("crashReason"));
        assertEquals("com.renrovex.fatboy", upload.get("packageName"));
        assertEquals("1.0.0", upload.get("appVersion"));
        assertEquals("Android", upload.get("platform"));
        // 10 is the length of "crashLog:{", so the stack is the text between it and the last '}'.
        // Its MD5 must equal crashMD5.
        String stack = report.substring(report.indexOf("crashLog:{") + 10, report.lastIndexOf('}'));
        assertEquals(InnerTools.getMD5(stack), upload.get("crashMD5"));
        assertEquals(files[0].getName(), upload.get("fileName"));
        assertEquals(report, upload.get("fileContent"));
    }
}
