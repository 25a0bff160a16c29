package com.renrovex.TTS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.facebook.react.bridge.ReadableMap;
import com.renrovex.fatboy.AppRunner;
import com.renrovex.react.TTBDSSynthesizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The JavaScript side of TTBDSSynthesizer: init behind the refused licence, speech and its status events. */
@RunWith(RobolectricTestRunner.class)
public class BaiduTTSTest {
    private AppRunner runner;
    private TTBDSSynthesizer module;
    private Map<String, Object> init;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
        runner.start();
        module = runner.react.getNativeModule(TTBDSSynthesizer.class);
        AppRunner.Answer answer = new AppRunner.Answer();
        module.init(null, answer);
        init = answer.map();
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    private Map<String, Object> call(String text, String utteranceId) {
        AppRunner.Answer answer = new AppRunner.Answer();
        module.speakSentence(text, utteranceId, null, answer);
        return answer.map();
    }

    private int status() {
        AppRunner.Answer answer = new AppRunner.Answer();
        module.getSynthesizerStatus(null, answer);
        return (int) answer.map().get("status");
    }

    /** The status of each TTBDSSynthesizerEvent sent for the utterance. */
    private List<Object> statuses(String utteranceId) {
        shadowOf(Looper.getMainLooper()).idle();
        List<Object> statuses = new ArrayList<>();
        for (Object[] e : runner.events) {
            Map<String, Object> event = ((ReadableMap) e[2]).toHashMap();
            if ("TTBDSSynthesizerEvent".equals(e[1]) && utteranceId.equals(event.get("utteranceId"))) {
                statuses.add(event.get("status"));
            }
        }
        return statuses;
    }

    @Test
    public void initGoesOnBehindTheRefusedLicenceAndSpeechReportsItsProgress() {
        // The licence check refuses, and the engine is ready all the same.
        assertEquals(-1, init.get("errCode"));
        assertTrue((String) init.get("errMsg"), ((String) init.get("errMsg")).startsWith("licence check refused"));
        assertEquals(2, status());
        Map<String, Object> spoken = call("你好", "u1");
        assertEquals(0, spoken.get("errCode"));
        assertEquals("u1", spoken.get("utteranceId"));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("你好", shadowOf(tts).getLastSpokenText());
        assertEquals(List.of(1, 3, 2, 4), statuses("u1"));

        shadowOf(tts).getUtteranceProgressListener().onError("u1", TextToSpeech.ERROR_NETWORK);
        assertEquals(List.of(1, 3, 2, 4, 5), statuses("u1"));
        assertEquals(5, status());

        // Nothing to say is refused.
        assertEquals(-1, call("", "u2").get("errCode"));
        assertEquals(List.of(), statuses("u2"));
    }

    @Test
    public void pausedSpeechWaitsForResumeAndCancelStopsIt() {
        AppRunner.Answer paused = new AppRunner.Answer();
        module.pause(null, paused);
        assertEquals(0, paused.map().get("status"));
        assertEquals(4, status());

        assertEquals(0, call("一二三", "u3").get("errCode"));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals(List.of(), shadowOf(tts).getSpokenTextList());
        assertEquals(List.of(), statuses("u3"));

        AppRunner.Answer resumed = new AppRunner.Answer();
        module.resume(null, resumed);
        assertEquals(0, resumed.map().get("status"));
        assertEquals(List.of("一二三"), shadowOf(tts).getSpokenTextList());
        assertEquals(List.of(1, 3, 2, 4), statuses("u3"));

        AppRunner.Answer cancelled = new AppRunner.Answer();
        module.cancel(null, cancelled);
        assertEquals(0, cancelled.map().get("status"));
        assertTrue(shadowOf(tts).isStopped());
        assertEquals(6, status());
    }
}
