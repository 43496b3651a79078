package com.pelranor.app.dashboard.ui.notifications

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.pelranor.app.Config
import com.tencent.imsdk.conversation.ConversationManager

class ConversationVM : ViewModel() {
    private val list = MutableLiveData<List<ConversationInfo>>()

    /**
     * Reads the logged-in user's IM conversations, the most recent first. The one with
     * Config.kImNoticeAccount is the comment notice row; every other one is a chat row.
     */
    fun fetchList(): LiveData<List<ConversationInfo>> {
        list.value = ConversationManager.getInstance().conversationList.mapNotNull {
            val conversation = Conversation(it)
            if (conversation.peer == Config.kImNoticeAccount) {
                conversation.lastMsg?.let { msg ->
                    CommentConversationInfo(conversation, MessageInfo(msg.sender, msg))
                }
            } else {
                ConversationInfo(CONVERSATION, conversation)
            }
        }
        return list
    }
}
