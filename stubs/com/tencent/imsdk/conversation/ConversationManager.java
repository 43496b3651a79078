/*
 * Stand-in for the Tencent IM SDK's ConversationManager (not served here): the logged-in user's
 * conversations in the in-process IM store (com.tencent.imsdk.stub.ImServer).
 */
package com.tencent.imsdk.conversation;

import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.stub.ImServer;

import java.util.ArrayList;
import java.util.List;

public class ConversationManager {
    private static final ConversationManager instance = new ConversationManager();

    public static ConversationManager getInstance() {
        return instance;
    }

    /** The conversation with peer (empty until a message is sent), or null when not logged in. */
    public TIMConversation getConversation(TIMConversationType type, String peer) {
        String user = ImServer.loginUser();
        return user == null ? null : new TIMConversation(user, type, peer);
    }

    /** The conversations that have messages, the most recent first; empty when not logged in. */
    public List<TIMConversation> getConversationList() {
        List<TIMConversation> result = new ArrayList<>();
        String user = ImServer.loginUser();
        if (user != null) {
            for (String peer : ImServer.peers(user)) {
                result.add(new TIMConversation(user, TIMConversationType.C2C, peer));
            }
        }
        return result;
    }
}
