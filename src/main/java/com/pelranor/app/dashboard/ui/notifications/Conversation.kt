package com.pelranor.app.dashboard.ui.notifications

import com.tencent.imsdk.TIMConversation
import com.tencent.imsdk.TIMMessage

/**
 * An IM conversation of the logged-in user as it was when fetched: the peer and the last message.
 */
data class Conversation(val peer: String, val lastMsg: TIMMessage?) {
    constructor(conversation: TIMConversation) : this(conversation.peer, conversation.lastMsg)
}
