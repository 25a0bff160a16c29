// Stand-in for the Baidu TTS SDK's TtsMode (not served): MIX is the offline engine with online synthesis.
package com.baidu.tts.client;

public enum TtsMode {
    MIX
}
