/**
 * Stand-in for the Tencent IM SDK conversation extension: unread count and local messages of a
 * conversation.
 */
package com.tencent.imsdk.ext.message;

import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMValueCallBack;

import java.util.List;

public class TIMConversationExt {
    private final TIMConversation conversation;

    public TIMConversationExt(TIMConversation conversation) {
        this.conversation = conversation;
    }

    public long getUnreadMessageNum() {
        return conversation.getUnreadMessageNum();
    }

    public void getLocalMessage(int count, TIMMessage lastMsg, TIMValueCallBack<List<TIMMessage>> callback) {
        conversation.getLocalMessage(count, lastMsg, callback);
    }
}
