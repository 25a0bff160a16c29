// Stand-in for the Baidu TTS SDK's SpeechSynthesizer (not served; its licence and synthesis need Baidu's speech
// servers). auth() is the licence check against Baidu's licence server, which is not reachable here: it always
// refuses. The engine is not to be had without a licence, so it answers as an unlicensed SDK does: initTts()
// fails, and speak, pause, resume and stop answer an error, as no engine was started. loadEnglishModel() only
// reads the model files (see SynthesizerTool.getModelInfo).
package com.baidu.tts.client;

import android.content.Context;

import com.baidu.tts.auth.AuthInfo;

public class SpeechSynthesizer {
    public static final String PARAM_TTS_TEXT_MODEL_FILE = "tts_text_model_file";
    public static final String PARAM_TTS_SPEECH_MODEL_FILE = "tts_speech_model_file";
    public static final String PARAM_SPEAKER = "speaker";
    public static final String PARAM_MIX_MODE = "mix_mode";
    public static final String MIX_MODE_DEFAULT = "default";

    private static final int ERROR = -1;
    private static SpeechSynthesizer instance;

    private String appId;

    public static synchronized SpeechSynthesizer getInstance() {
        if (instance == null) {
            instance = new SpeechSynthesizer();
        }
        return instance;
    }

    /**
     * Ignored here, unlike the SDK, which needs the context.
     */
    public void setContext(Context context) {
    }

    /** No engine starts, so the listener is never called. */
    public void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
    }

    /**
     * Ignored here; the SDK keeps each value for its engine.
     */
    public int setParam(String key, String value) {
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

    /** Fails: the engine needs the licence that auth() refuses. */
    public int initTts(TtsMode mode) {
        return ERROR;
    }

    /** 0 when both English model files can be read. */
    public int loadEnglishModel(String textModelFile, String speechModelFile) {
        return SynthesizerTool.getModelInfo(textModelFile) != null && SynthesizerTool.getModelInfo(speechModelFile) != null
                ? 0 : ERROR;
    }

    public int speak(String text, String utteranceId) {
        return ERROR;
    }

    public int pause() {
        return ERROR;
    }

    public int resume() {
        return ERROR;
    }

    public int stop() {
        return ERROR;
    }
}
