/*
 * Stand-in for the Tencent IM service (not served here): the server side of an in-process IM
 * store that the TIM SDK / TUIKit stand-ins talk to. It keeps, per user, the C2C conversations
 * with each peer (text messages), the user profiles, the offline push tokens, and the IM
 * initialization and login of this process. All state is static and guarded by the class lock.
 */
package com.tencent.imsdk.stub;

import android.os.Handler;
import android.os.Looper;

import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMOfflinePushToken;
import com.tencent.imsdk.TIMUserProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ImServer {
    /** Error codes the stand-in SDK reports. */
    public static final int ERR_NOT_INITIALIZED = 6013;
    public static final int ERR_NOT_LOGGED_IN = 6014;
    public static final int ERR_INVALID_PARAMETERS = 6017;

    /** One stored message in one user's conversation; only the read mark changes. */
    private static final class Entry {
        final long seq;
        final String sender;
        final String text;
        final long msgTime;
        final boolean self;
        boolean read;

        Entry(long seq, String sender, String text, long msgTime, boolean self, boolean read) {
            this.seq = seq;
            this.sender = sender;
            this.text = text;
            this.msgTime = msgTime;
            this.self = self;
            this.read = read;
        }

        TIMMessage snapshot() {
            return new TIMMessage(seq, sender, text, msgTime, self, read);
        }
    }

    // user -> peer -> messages, oldest first
    private static final Map<String, Map<String, List<Entry>>> conversations = new HashMap<>();
    private static final Map<String, TIMUserProfile> profiles = new HashMap<>();
    private static final Map<String, TIMOfflinePushToken> pushTokens = new HashMap<>();
    private static long nextSeq = 1;
    private static boolean initialized;
    private static String loginUser;

    private ImServer() {}

    /**
     * Server-side send: a text message from fromUserId to toUserId. toUserId gets it, unread, in
     * the conversation with peer fromUserId; fromUserId keeps it, as self and read, in the
     * conversation with peer toUserId.
     */
    public static void send(String fromUserId, String toUserId, String text) {
        deliver(fromUserId, toUserId, text);
    }

    /** Same as send; returns the sender's copy of the message. */
    public static synchronized TIMMessage deliver(String fromUserId, String toUserId, String text) {
        long seq = nextSeq++;
        long msgTime = System.currentTimeMillis() / 1000;
        messagesOf(toUserId, fromUserId).add(new Entry(seq, fromUserId, text, msgTime, false, false));
        Entry own = new Entry(seq, fromUserId, text, msgTime, true, true);
        messagesOf(fromUserId, toUserId).add(own);
        return own.snapshot();
    }

    /** Creates or replaces the profile of userId. */
    public static synchronized void putProfile(String userId, String nickName, String faceUrl) {
        profiles.put(userId, new TIMUserProfile(userId, nickName, faceUrl));
    }

    /** Forgets every message, profile, push token, the initialization and the login. */
    public static synchronized void reset() {
        conversations.clear();
        profiles.clear();
        pushTokens.clear();
        nextSeq = 1;
        initialized = false;
        loginUser = null;
    }

    /** The messages of userId's conversation with peer, oldest first (copies). */
    public static synchronized List<TIMMessage> messages(String userId, String peer) {
        List<TIMMessage> result = new ArrayList<>();
        for (Entry entry : messagesOf(userId, peer)) {
            result.add(entry.snapshot());
        }
        return result;
    }

    /** The peers userId has messages with, the most recent conversation first. */
    public static synchronized List<String> peers(String userId) {
        Map<String, List<Entry>> byPeer = conversations.get(userId);
        List<String> result = new ArrayList<>();
        if (byPeer == null) {
            return result;
        }
        for (Map.Entry<String, List<Entry>> conversation : byPeer.entrySet()) {
            if (!conversation.getValue().isEmpty()) {
                result.add(conversation.getKey());
            }
        }
        result.sort((a, b) -> Long.compare(lastSeq(byPeer.get(b)), lastSeq(byPeer.get(a))));
        return result;
    }

    /** Marks userId's messages with peer read up to and including seq. */
    public static synchronized void markRead(String userId, String peer, long seq) {
        for (Entry entry : messagesOf(userId, peer)) {
            if (entry.seq <= seq) {
                entry.read = true;
            }
        }
    }

    public static synchronized List<TIMUserProfile> profiles(List<String> userIds) {
        List<TIMUserProfile> result = new ArrayList<>();
        for (String userId : userIds) {
            TIMUserProfile profile = profiles.get(userId);
            if (profile != null) {
                result.add(profile);
            }
        }
        return result;
    }

    public static synchronized void setPushToken(String userId, TIMOfflinePushToken token) {
        pushTokens.put(userId, token);
    }

    /** The offline push token userId registered last, or null. */
    public static synchronized TIMOfflinePushToken pushToken(String userId) {
        return pushTokens.get(userId);
    }

    public static synchronized void setInitialized() {
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static synchronized void setLoginUser(String userId) {
        loginUser = userId;
    }

    /** The user logged in to IM in this process, or null. */
    public static synchronized String loginUser() {
        return loginUser;
    }

    /** SDK callbacks run on the main thread. */
    public static void runOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static List<Entry> messagesOf(String userId, String peer) {
        Map<String, List<Entry>> byPeer = conversations.get(userId);
        if (byPeer == null) {
            byPeer = new HashMap<>();
            conversations.put(userId, byPeer);
        }
        List<Entry> messages = byPeer.get(peer);
        if (messages == null) {
            messages = new ArrayList<>();
            byPeer.put(peer, messages);
        }
        return messages;
    }

    private static long lastSeq(List<Entry> messages) {
        return messages.get(messages.size() - 1).seq;
    }
}
