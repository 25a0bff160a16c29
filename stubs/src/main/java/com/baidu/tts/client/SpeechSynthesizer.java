// Stand-in for the Baidu TTS SDK's SpeechSynthesizer (not served; its licence and online synthesis need
// Baidu's speech servers). auth() is the licence check against Baidu's licence server, which is not
// reachable here: it always refuses. initTts() needs the offline text and speech model files that the
// params name (see SynthesizerTool.getModelInfo) and starts Android's TextToSpeech, which speaks each
// utterance; its UtteranceProgressListener drives the listener: start is synthesis start and speech
// start, a range is speech progress, done is synthesis finish and speech finish, an error is onError.
// Android's engine can't pause, so pause() stops it and resume() speaks the unfinished utterances again.
package com.baidu.tts.client;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.baidu.tts.auth.AuthInfo;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class SpeechSynthesizer {
    public static final String PARAM_TTS_TEXT_MODEL_FILE = "tts_text_model_file";
    public static final String PARAM_TTS_SPEECH_MODEL_FILE = "tts_speech_model_file";
    public static final String PARAM_SPEAKER = "speaker";
    public static final String PARAM_MIX_MODE = "mix_mode";
    public static final String MIX_MODE_DEFAULT = "default";

    private static final int ERROR = -1;
    private static SpeechSynthesizer instance;

    private final Map<String, String> params = new HashMap<>();
    /** Utterances spoken and not yet done, by id, in order. */
    private final Map<String, String> unfinished = new LinkedHashMap<>();
    private Context context;
    private volatile SpeechSynthesizerListener listener;
    private String appId;
    private TextToSpeech tts;
    private boolean paused;

    public static synchronized SpeechSynthesizer getInstance() {
        if (instance == null) {
            instance = new SpeechSynthesizer();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        this.listener = listener;
    }

    public int setParam(String key, String value) {
        params.put(key, value);
        return 0;
    }

    public int setAppId(String appId) {
        this.appId = appId;
        return 0;
    }

    /** The keys are only for the licence server, which refuses whatever they are. */
    public int setApiKey(String apiKey, String secretKey) {
        return 0;
    }

    public AuthInfo auth(TtsMode mode) {
        return new AuthInfo(new AuthInfo.TtsError("licence check refused: no Baidu speech licence server answers for appId "
                + appId + " (" + mode + ")"));
    }

    public synchronized int initTts(TtsMode mode) {
        if (context == null || SynthesizerTool.getModelInfo(params.get(PARAM_TTS_TEXT_MODEL_FILE)) == null
                || SynthesizerTool.getModelInfo(params.get(PARAM_TTS_SPEECH_MODEL_FILE)) == null) {
            return ERROR;
        }
        if (tts != null) {
            tts.shutdown();
        }
        unfinished.clear();
        paused = false;
        tts = new TextToSpeech(context, status -> {
            if (status == TextToSpeech.SUCCESS) {
                setLanguage(Locale.CHINA);
            }
        });
        tts.setOnUtteranceProgressListener(progress);
        return 0;
    }

    private synchronized void setLanguage(Locale locale) {
        if (tts != null) {
            tts.setLanguage(locale);
        }
    }

    /** 0 when both English model files can be read. */
    public int loadEnglishModel(String textModelFile, String speechModelFile) {
        return SynthesizerTool.getModelInfo(textModelFile) != null && SynthesizerTool.getModelInfo(speechModelFile) != null
                ? 0 : ERROR;
    }

    public synchronized int speak(String text, String utteranceId) {
        if (tts == null || text == null || text.isEmpty()) {
            return ERROR;
        }
        unfinished.put(utteranceId, text);
        if (paused) {
            return 0;
        }
        if (tts.speak(text, TextToSpeech.QUEUE_ADD, null, utteranceId) != TextToSpeech.SUCCESS) {
            unfinished.remove(utteranceId);
            return ERROR;
        }
        return 0;
    }

    public synchronized int pause() {
        if (tts == null) {
            return ERROR;
        }
        paused = true;
        tts.stop();
        return 0;
    }

    public synchronized int resume() {
        if (tts == null) {
            return ERROR;
        }
        if (paused) {
            paused = false;
            for (Map.Entry<String, String> utterance : unfinished.entrySet()) {
                tts.speak(utterance.getValue(), TextToSpeech.QUEUE_ADD, null, utterance.getKey());
            }
        }
        return 0;
    }

    public synchronized int stop() {
        if (tts == null) {
            return ERROR;
        }
        unfinished.clear();
        paused = false;
        return tts.stop() == TextToSpeech.SUCCESS ? 0 : ERROR;
    }

    private synchronized void finished(String utteranceId) {
        unfinished.remove(utteranceId);
    }

    private final UtteranceProgressListener progress = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
            SpeechSynthesizerListener current = listener;
            if (current != null) {
                current.onSynthesizeStart(utteranceId);
                current.onSpeechStart(utteranceId);
            }
        }

        @Override
        public void onAudioAvailable(String utteranceId, byte[] audio) {
            SpeechSynthesizerListener current = listener;
            if (current != null) {
                current.onSynthesizeDataArrived(utteranceId, audio, 0);
            }
        }

        @Override
        public void onRangeStart(String utteranceId, int start, int end, int frame) {
            SpeechSynthesizerListener current = listener;
            if (current != null) {
                current.onSpeechProgressChanged(utteranceId, start);
            }
        }

        @Override
        public void onDone(String utteranceId) {
            finished(utteranceId);
            SpeechSynthesizerListener current = listener;
            if (current != null) {
                current.onSynthesizeFinish(utteranceId);
                current.onSpeechFinish(utteranceId);
            }
        }

        @Override
        public void onError(String utteranceId) {
            onError(utteranceId, TextToSpeech.ERROR);
        }

        @Override
        public void onError(String utteranceId, int errorCode) {
            finished(utteranceId);
            SpeechSynthesizerListener current = listener;
            if (current != null) {
                current.onError(utteranceId, new SpeechError(errorCode, "TextToSpeech error " + errorCode));
            }
        }
    };
}
