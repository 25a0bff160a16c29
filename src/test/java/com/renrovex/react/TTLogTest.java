/*
 * Checks TTLog. setLogSwitch writes TTLOG_SWITCH.cfg in the app's external folder and sets the
 * level that getLogLevel reads back. Logger appends lines to a GBK-encoded log file, named after
 * the app's launch time, which starts with a header. A switch whose deadline has passed turns
 * logging off, and destroying the main activity closes the file so the next message opens it
 * afresh.
 */
package com.renrovex.react;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.renrovex.fatboy.AppRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class TTLogTest {
    private AppRunner runner;
    private TTLog log;
    private final File home = new File(Environment.getExternalStorageDirectory(), "com.renrovex.fatboy");
    private File logFile;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
        runner.start();
        log = runner.react.getNativeModule(TTLog.class);
        // The file name comes from mLaunchDate, so every message of one run lands in the same
        // file.
        logFile = new File(home, "Log/" + new SimpleDateFormat("yyyy-MM-dd-HHmmss").format(runner.app.mLaunchDate) + ".log");
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    private Object level() {
        AppRunner.Answer answer = new AppRunner.Answer();
        log.getLogLevel(answer);
        // getLogLevel answers asynchronously, so this waits until a call has arrived before
        // reading its first argument.
        AppRunner.await(() -> !answer.calls.isEmpty());
        return answer.calls.get(0)[0];
    }

    private String read(File file, Charset charset) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), charset);
    }

    @Test
    public void theSwitchSetsTheLevelAndTheMessagesGoToTheLogFile() throws Exception {
        // the package folder on the card is not there yet
        Files.walk(home.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        // The config file is expected to end with the lines shown for this call, and the level 9
        // is read back.
        log.setLogSwitch(9, true, 24, 2, null);
        assertTrue(read(new File(home, "TTLOG_SWITCH.cfg"), UTF_8)
                .endsWith("LOG_SWITCH=true\r\nLOG_WRITE_TO_FILE=true\r\nLOG_TYPE=w\r\nLOG_UPLOADNETTYPE=2\r\n"));
        assertEquals(9, level());

        log.Logger("w", "支付", "已完成");
        String text = read(logFile, Charset.forName("GBK"));
        assertTrue(text.startsWith("platform:Android\r\n"));
        assertTrue(text.contains("\r\njsVersion:"));
        assertTrue(text.contains("\r\npackageName:com.renrovex.fatboy\r\n"));
        // The header ends in a marker line. Each message then follows as level, tag, colon and
        // text, ending in a bare newline unlike the header's CRLF.
        assertTrue(text.endsWith("以下是打印的日志------------------------------------------------------\r\nw 支付:已完成\n"));

        // switched off, the messages no longer go to the file
        log.setLogSwitch(0, false, 24, 2, null);
        log.Logger("w", "支付", "已退款");
        assertEquals(text, read(logFile, Charset.forName("GBK")));
    }

    @Test
    public void aSwitchPastItsDeadlineTurnsLoggingOff() throws Exception {
        // A negative deadline has already passed, so the level reads 0 and the config records the
        // switch as off.
        log.setLogSwitch(10, true, -1, 1, null);
        assertEquals(0, level());
        assertTrue(read(new File(home, "TTLOG_SWITCH.cfg"), UTF_8).contains("LOG_SWITCH=false\r\nLOG_WRITE_TO_FILE=false\r\n"));
    }

    @Test
    public void closingTheScreenClosesTheLogFile() throws Exception {
        log.setLogSwitch(10, true, 24, 1, null);
        log.Logger("d", "a", "before");
        runner.main.pause().stop().destroy();
        runner.main = null;
        // The file is removed after the screen closes, so the test can see whether the next
        // message creates it again with a header.
        assertTrue(logFile.delete());
        // A closed file is opened again, as a new file with its header.
        log.Logger("d", "a", "after");
        String text = read(logFile, Charset.forName("GBK"));
        assertTrue(text.startsWith("platform:Android") && text.endsWith("d a:after\n"));
        assertFalse(text.contains("before"));
    }
}
