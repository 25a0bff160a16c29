// Stand-in for the Baidu TTS SDK's SpeechError (not served): an error of one utterance.
package com.baidu.tts.client;

public class SpeechError {
    public int code;
    public String description;
}
