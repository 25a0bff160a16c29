// Stand-in for the Baidu TTS SDK's AuthInfo (not served): the answer of the licence check.
package com.baidu.tts.auth;

public class AuthInfo {

    public static class TtsError {
        private final String detailMessage;

        public TtsError(String detailMessage) {
            this.detailMessage = detailMessage;
        }

        public String getDetailMessage() {
            return detailMessage;
        }
    }

    private final TtsError ttsError;

    public AuthInfo(TtsError ttsError) {
        this.ttsError = ttsError;
    }

    public boolean isSuccess() {
        return ttsError == null;
    }

    public TtsError getTtsError() {
        return ttsError;
    }
}
