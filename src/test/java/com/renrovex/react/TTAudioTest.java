/*
 * Checks TTAudio playing a list of files from one directory one after another, and the error codes
 * it answers when a file is missing, when a new list replaces a pending one, or when playback is
 * stopped. setUp makes every sound last 100 ms and copies one bundled wav into a temporary
 * directory under two names. Tests then step through playback by moving the main looper's clock
 * with play().
 */
package com.renrovex.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.renrovex.fatboy.AppRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TTAudioTest {
    private AppRunner runner;
    private TTAudio audio;
    private String dir;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
        runner.start();
        audio = runner.react.getNativeModule(TTAudio.class);
        // Every sound lasts 100 ms on Robolectric's media player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // A new temporary directory for each test avoids Files.copy failing on a target that
        // already exists.
        File sounds = Files.createTempDirectory("sounds").toFile();
        for (String name : new String[]{"one.wav", "two.wav"}) {
            Files.copy(new File("src/main/res/raw/tang.wav").toPath(), new File(sounds, name).toPath());
        }
        dir = sounds.getPath();
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    private static WritableArray files(String... names) {
        WritableArray array = Arguments.createArray();
        for (String name : names) {
            array.pushString(name);
        }
        return array;
    }

    /**
     * Moving the main looper clock is what carries the shadow media player through preparing,
     * playing and completing.
     */
    private static void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsTheFilesOfADirectoryOneAfterAnother() {
        AppRunner.Answer answer = new AppRunner.Answer();
        audio.playAudioList(dir, false, files("one.wav", "two.wav"), null, answer);
        // At 150 ms the first 100 ms file is done and the second is playing, so no answer has come
        // yet. By 250 ms both files have ended and the single answer is errCode 0.
        play(150);
        assertTrue(audio.mediaPlayer.isPlaying());
        assertTrue(answer.calls.isEmpty());
        play(100);
        assertEquals(0, answer.map().get("errCode"));
    }

    @Test
    public void aMissingFileAnswersMinusThreeWhenItsTurnComes() {
        AppRunner.Answer answer = new AppRunner.Answer();
        audio.playAudioList(dir, false, files("one.wav", "gone.wav", "two.wav"), null, answer);
        // The missing file is second in the list, so nothing is answered while the first plays.
        // The -3 comes only when playback reaches it, within 150 ms in all.
        play(50);
        assertTrue(answer.calls.isEmpty());
        play(100);
        assertEquals(-3, answer.map().get("errCode"));
        assertEquals("gone.wav查找或打开文件失败", answer.map().get("errMsg"));
    }

    @Test
    public void aNewListOrAStopEndsThePendingList() {
        AppRunner.Answer first = new AppRunner.Answer();
        AppRunner.Answer second = new AppRunner.Answer();
        AppRunner.Answer stopped = new AppRunner.Answer();
        // The first list is still preparing when the second one comes.
        audio.playAudioList(dir, false, files("one.wav"), null, first);
        // Starting the second list answers the first list with -8 at once, before the clock moves.
        audio.playAudioList(dir, false, files("one.wav", "two.wav"), null, second);
        assertEquals(-8, first.map().get("errCode"));
        play(150);
        // Stopping in the middle of a list answers that list with -9 and the stop call itself with
        // 0. After more time passes, the second list still has only that one answer.
        audio.stopAudio(null, stopped);
        assertEquals(-9, second.map().get("errCode"));
        assertEquals(0, stopped.map().get("errCode"));
        play(100);
        assertEquals(1, second.calls.size());
    }
}
