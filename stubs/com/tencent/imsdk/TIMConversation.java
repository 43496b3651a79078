/*
 * Stand-in for the Tencent IM SDK's conversation (not served here): one C2C conversation of the
 * user who was logged in when it was fetched, with one peer, read from and written to the
 * in-process store (com.tencent.imsdk.stub.ImServer).
 */
package com.tencent.imsdk;

import com.tencent.imsdk.stub.ImServer;

import java.util.List;

public class TIMConversation {
    private final String owner;
    private final TIMConversationType type;
    private final String peer;

    public TIMConversation(String owner, TIMConversationType type, String peer) {
        this.owner = owner;
        this.type = type;
        this.peer = peer;
    }

    public TIMConversationType getType() {
        return type;
    }

    public String getPeer() {
        return peer;
    }

    /** The messages, oldest first. */
    public List<TIMMessage> getMessages() {
        return ImServer.messages(owner, peer);
    }

    /** The newest message, or null when there is none. */
    public TIMMessage getLastMsg() {
        List<TIMMessage> messages = getMessages();
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** Marks the messages up to and including lastMsg read; all of them when lastMsg is null. */
    public void setReadMessage(TIMMessage lastMsg, TIMCallBack callBack) {
        ImServer.markRead(owner, peer, lastMsg == null ? Long.MAX_VALUE : lastMsg.getSeq());
        ImServer.runOnMain(callBack::onSuccess);
    }

    /** Sends msg's text to the peer as the owner; onSuccess gets the stored copy. */
    public void sendMessage(TIMMessage msg, TIMValueCallBack<TIMMessage> callBack) {
        if (!owner.equals(ImServer.loginUser())) {
            ImServer.runOnMain(() -> callBack.onError(ImServer.ERR_NOT_LOGGED_IN, "not logged in"));
            return;
        }
        TIMMessage sent = ImServer.deliver(owner, peer, msg.getText());
        ImServer.runOnMain(() -> callBack.onSuccess(sent));
    }
}
