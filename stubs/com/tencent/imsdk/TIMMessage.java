/*
 * Stand-in for the Tencent IM SDK's TIMMessage (not served here): a text message. A message the
 * app builds carries only its text; the ones the store hands out are immutable snapshots with
 * sender, time (msgTime, in seconds), read mark and whether it is the user's own.
 */
package com.tencent.imsdk;

import java.util.Objects;

public class TIMMessage {
    private final long seq;
    private final String sender;
    private final String text;
    private final long msgTime;
    private final boolean self;
    private final boolean read;

    /** A new text message to send. */
    public TIMMessage(String text) {
        this(0, null, text, 0, true, true);
    }

    public TIMMessage(long seq, String sender, String text, long msgTime, boolean self, boolean read) {
        this.seq = seq;
        this.sender = sender;
        this.text = text;
        this.msgTime = msgTime;
        this.self = self;
        this.read = read;
    }

    /** The message's number in the store, the same for the sender's and the receiver's copy. */
    public long getSeq() {
        return seq;
    }

    public String getSender() {
        return sender;
    }

    public String getText() {
        return text;
    }

    /** Seconds since the epoch. */
    public long getMsgTime() {
        return msgTime;
    }

    public boolean isSelf() {
        return self;
    }

    public boolean isRead() {
        return read;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TIMMessage)) return false;
        TIMMessage that = (TIMMessage) o;
        return seq == that.seq && msgTime == that.msgTime && self == that.self && read == that.read
                && Objects.equals(sender, that.sender) && Objects.equals(text, that.text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(seq, sender, text, msgTime, self, read);
    }

    @Override
    public String toString() {
        return "TIMMessage{seq=" + seq + ", sender=" + sender + ", text=" + text + ", msgTime=" + msgTime
                + ", self=" + self + ", read=" + read + "}";
    }
}
