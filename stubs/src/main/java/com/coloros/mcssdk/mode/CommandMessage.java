/**
 * Stand-in for the OPPO push SDK command answer (see PushService).
 */
package com.coloros.mcssdk.mode;

public class CommandMessage {
    private final String content;

    public CommandMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
