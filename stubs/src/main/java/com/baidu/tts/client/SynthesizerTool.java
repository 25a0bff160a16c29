// Stand-in for the Baidu TTS SDK's SynthesizerTool (not served). There is no engine without the licence that is
// refused here (see SpeechSynthesizer); a model file holds one line that says what model it is, and that line is
// its model info.
package com.baidu.tts.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class SynthesizerTool {

    public static String getEngineVersion() {
        return "stand-in";
    }

    public static String getEngineInfo() {
        return "stand-in: unlicensed, no speech engine";
    }

    /** The model file's line, or null when the file can't be read or is empty. */
    public static String getModelInfo(String path) {
        if (path == null) {
            return null;
        }
        try {
            String info = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8).trim();
            return info.isEmpty() ? null : info;
        } catch (IOException e) {
            return null;
        }
    }
}
