package com.pelranor.app.dashboard.ui.notifications

import com.tencent.imsdk.TIMMessage

/**
 * 消息列表行的类型
 */
const val COMMENT = 1
const val NOTICE = 2
const val CONVERSATION = 3

/**
 * 消息列表的一行。Rows are equal when their class, type and conversation snapshot are equal, which
 * is what the list's DiffUtil compares.
 */
open class ConversationInfo(val type: Int, val conversation: Conversation) {
    override fun equals(other: Any?): Boolean {
        return other is ConversationInfo && other.javaClass == javaClass &&
                other.type == type && other.conversation == conversation
    }

    override fun hashCode(): Int {
        return type * 31 + conversation.hashCode()
    }
}

/**
 * 评论通知: the conversation with Config.kImNoticeAccount. lastMsgInfo is its last message, so it
 * is covered by the conversation's equality.
 */
class CommentConversationInfo(conversation: Conversation, val lastMsgInfo: MessageInfo) :
    ConversationInfo(COMMENT, conversation)

/**
 * 系统通知
 */
class NoticeConversationInfo(conversation: Conversation) : ConversationInfo(NOTICE, conversation)

/**
 * A message and who sent it.
 */
data class MessageInfo(val from: String, val msg: TIMMessage)
