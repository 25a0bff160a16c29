/**
 * Stand-in for the Tencent IM SDK conversation: the messages between its owner (the identifier it
 * was obtained for) and a peer (a user for C2C, a group id otherwise), kept by TIMServer. Sending
 * goes out under the owner's identifier.
 */
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;

public class TIMConversation {
    final String owner;
    final TIMConversationType type;
    final String peer;
    final List<TIMMessage> messages = new ArrayList<>();
    long unread;

    TIMConversation(String owner, TIMConversationType type, String peer) {
        this.owner = owner;
        this.type = type;
        this.peer = peer;
    }

    public TIMConversationType getType() {
        return type;
    }

    public void sendMessage(TIMMessage msg, TIMValueCallBack<TIMMessage> callback) {
        TIMServer.send(this, msg, callback);
    }

    /**
     * Never drops here, unlike the SDK, where setReadMessage clears it.
     */
    public long getUnreadMessageNum() {
        return unread;
    }

    /** Up to count messages before lastMsg (null: from the newest), newest first. */
    public void getLocalMessage(int count, TIMMessage lastMsg, TIMValueCallBack<List<TIMMessage>> callback) {
        List<TIMMessage> result = new ArrayList<>();
        int end = messages.size();
        if (lastMsg != null) {
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).msgId.equals(lastMsg.msgId)) {
                    end = i;
                }
            }
        }
        for (int i = end - 1; i >= 0 && result.size() < count; i--) {
            result.add(messages.get(i));
        }
        callback.onSuccess(result);
    }
}
