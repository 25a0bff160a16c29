/*
 * Exposes the Baidu text-to-speech engine to JavaScript. init sets up the engine through BaiduTTS,
 * passing the listener mListenter. After that, speakSentence, pause, resume and cancel call the
 * engine singleton and answer through their callbacks. The listener turns engine progress into
 * TTBDSSynthesizerEvent events, each carrying errCode, errMsg, utteranceId and a stage number, and
 * it also updates mStatus, which getSynthesizerStatus returns. mStatus uses the codes listed above
 * it, while the event stage numbers follow a separate scale.
 */
package com.renrovex.react;

import android.util.Log;

import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.renrovex.TTS.BaiduTTS;
import com.renrovex.util.LogUtil;

public class TTBDSSynthesizer extends ReactContextBaseJavaModule {

    private static final String LOGTAG = LogUtil.makeLogTag(TTBDSSynthesizer.class);

    /*
     * 0	　无合成	            　无合成　　　　　　　　
     * 1	    新建完成	            新建完成　　　　　
     * 2    　　初始化完成	            　初始化完成　　　　　
     * 3	合成开始	               合成开始　　　　
     * 4	合成暂停	               合成暂停　　　　
     * 5	合成出错	               合成出错　　　　　
     * 6    　　合成取消
     * */
    private int mStatus = 1;

    private ReactApplicationContext mReactContext;

    public TTBDSSynthesizer(ReactApplicationContext context) {
        super(context);

        mReactContext = context;
    }

    @Override
    public String getName() {
        return "TTBDSSynthesizer";
    }

    /**
     * Engine callbacks shared by all utterances; the event stage numbers are 1 synthesis start, 2
     * synthesis finish, 3 speech start, 4 speech finish and 5 error, which is not the same scale
     * as mStatus (speech finish sets mStatus to 2, not 4).
     */
    private SpeechSynthesizerListener mListenter = new SpeechSynthesizerListener() {
        @Override
        public void onSynthesizeStart(String utteranceId) {
            Log.d(LOGTAG, "onSynthesizeStart utteranceId=" + utteranceId);
            // Both synthesis start and speech start set mStatus to 3; synthesis finish leaves it
            // unchanged.
            mStatus = 3;

            WritableMap event = Arguments.createMap();
            event.putInt("errCode", 0);
            event.putString("errMsg", "成功");
            event.putString("utteranceId", utteranceId);
            event.putInt("status", 1);
            sendEvent(mReactContext, "TTBDSSynthesizerEvent", event);
        }

        @Override
        public void onSynthesizeDataArrived(String utteranceId, byte[] bytes, int i) {
            // nothing to do
        }

        // Synthesis finishing only produces an event with stage 2; mStatus stays 3 until speech
        // itself finishes or fails.
        @Override
        public void onSynthesizeFinish(String utteranceId) {
            WritableMap event = Arguments.createMap();
            event.putInt("errCode", 0);
            event.putString("errMsg", "成功");
            event.putString("utteranceId", utteranceId);
            event.putInt("status", 2);
            sendEvent(mReactContext, "TTBDSSynthesizerEvent", event);
        }

        @Override
        public void onSpeechStart(String utteranceId) {
            Log.d(LOGTAG, "onSpeechStart utteranceId=" + utteranceId);
            mStatus = 3;

            WritableMap event = Arguments.createMap();
            event.putInt("errCode", 0);
            event.putString("errMsg", "成功");
            event.putString("utteranceId", utteranceId);
            event.putInt("status", 3);
            sendEvent(mReactContext, "TTBDSSynthesizerEvent", event);
        }

        @Override
        public void onSpeechProgressChanged(String utteranceId, int i) {
            Log.d(LOGTAG, "onSpeechProgressChanged");
        }

        @Override
        public void onSpeechFinish(String utteranceId) {
            Log.d(LOGTAG, "onSpeechFinish utteranceId=" + utteranceId);

            // mStatus returns to 2 (initialised), so a finished utterance reads as ready for the
            // next one.
            mStatus = 2;
            WritableMap event = Arguments.createMap();
            event.putInt("errCode", 0);
            event.putString("errMsg", "成功");
            event.putString("utteranceId", utteranceId);
            event.putInt("status", 4);
            sendEvent(mReactContext, "TTBDSSynthesizerEvent", event);
        }

        @Override
        public void onError(String utteranceId, SpeechError error) {
            // The engine's own error code and description take the place of the 0/success pair,
            // and mStatus stays 5 until another call or event changes it.
            Log.d(LOGTAG, "onError error=("+ error.code +")" + error.description + "--utteranceId=" + utteranceId);

            mStatus = 5;
            WritableMap event = Arguments.createMap();
            event.putInt("errCode", error.code);
            event.putString("errMsg", error.description);
            event.putString("utteranceId", utteranceId);
            event.putInt("status", 5);
            sendEvent(mReactContext, "TTBDSSynthesizerEvent", event);
        }
    };

    @ReactMethod
    public void init(ReadableMap opts, Callback callback) {
        // ret[0] holds a numeric result code as text and ret[1] its message; mStatus is set to 2
        // whatever that code is.
        String ret[] = BaiduTTS.initialTts(mReactContext, mListenter);
        mStatus = 2;

        if (callback != null) {
            WritableMap event = Arguments.createMap();
            event.putInt("errCode", Integer.parseInt(ret[0]));
            event.putString("errMsg", ret[1]);
            callback.invoke(event);
        }
    }

    @ReactMethod
    public void speakSentence(String text, String utteranceId, ReadableMap opts, Callback callback) {
        // A negative result means the engine refused the request. The callback reports only
        // whether the request was accepted (0 means success); progress for the same utteranceId
        // arrives later as events.
        int result = SpeechSynthesizer.getInstance().speak(text, utteranceId);
        if (result < 0) {
            Log.d(LOGTAG, "error,please look up error code in doc or URL:http://yuyin.baidu.com/docs/tts/122 ");
        }

        if (callback != null) {
            WritableMap event = Arguments.createMap();
            event.putInt("errCode", result);

            if (result == 0) {
                event.putString("errMsg", "成功");
            } else {
                event.putString("errMsg", "失败");
            }

            // speak发起后，会有回调。这里可能就不需要utteranceId了
            event.putString("utteranceId", utteranceId);
            callback.invoke(event);
        }
    }

    /**
     * Reads only the cached mStatus, so the value reflects the last listener event or control call
     * rather than a fresh query of the engine.
     */
    @ReactMethod
    public void getSynthesizerStatus(ReadableMap opts, Callback callback) {
        if (callback != null) {
            WritableMap event = Arguments.createMap();
            event.putInt("errCode", 0);
            event.putString("errMsg", "成功");
            event.putInt("status", mStatus);
            callback.invoke(event);
        }
    }

    @ReactMethod
    public void pause(ReadableMap opts, Callback callback) {
        // The synthesizer's return value is sent as status and errCode, and mStatus is set to 4
        // only when the pause succeeds.
        int result = SpeechSynthesizer.getInstance().pause();

        if (result == 0) {
            mStatus = 4;
        }

        if (callback != null) {
            WritableMap event = Arguments.createMap();
            event.putInt("errCode", result);
            event.putString("errMsg", result == 0 ? "成功" : "失败");
            event.putInt("status", result);
            callback.invoke(event);
        }
    }

    @ReactMethod
    public void resume(ReadableMap opts, Callback callback) {
        SpeechSynthesizer synthesizer = SpeechSynthesizer.getInstance();
        // mStatus is set back to 3 (speaking) when resume succeeds and is not changed if it fails.
        int result = synthesizer.resume();
        if (result == 0) {
            mStatus = 3;
        }

        if (callback != null) {
            WritableMap event = Arguments.createMap();
            event.putInt("errCode", result);
            event.putString("errMsg", result == 0 ? "成功" : "失败");
            event.putInt("status", result);
            callback.invoke(event);
        }
    }

    /**
     * Stops the engine and sets mStatus to 6 whatever the result is; the callback carries only the
     * engine's return value as status, with no errCode or errMsg.
     */
    @ReactMethod
    public void cancel(ReadableMap opts, Callback callback) {
        int result = SpeechSynthesizer.getInstance().stop();

        mStatus = 6;

        if (callback != null) {
            WritableMap event = Arguments.createMap();
            event.putInt("status", result);
            callback.invoke(event);
        }
    }

    /**
     * Emits through RCTDeviceEventEmitter, so JavaScript listeners subscribe by eventName, which
     * in this class is always TTBDSSynthesizerEvent.
     */
    private void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
    }
}
