/*
 * Shows the messages of one IM conversation and sends text messages into it. onCreate takes
 * ChatInfo from the intent, wires the toolbar, list, adapter and send button, then loads the list
 * once. Every read or send looks the conversation up again through ConversationManager using the
 * type and id from ChatInfo. showMessages swaps the adapter's whole list and scrolls to the end.
 * onClickSend checks the text and the conversation first. A successful send clears the input and
 * reloads the list. A failed send logs the error and toasts its description. The list is reloaded
 * only at creation and after a successful send.
 */
package com.pelranor.app.conversation

import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelranor.app.R
import com.tencent.imsdk.TIMConversation
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMValueCallBack
import com.tencent.imsdk.conversation.ConversationManager
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo
import kotlinx.android.synthetic.main.activity_chat.*
import java.text.SimpleDateFormat
import java.util.Date

/**
 * 消息体页面
 */
private const val TAG = "ChatActivity"

/**
 * Chat with chatInfo.id (extra "chatInfo"): the messages of the conversation and a field to send
 * a text message through IM.
 */
class ChatActivity : AppCompatActivity() {
    /**
     * Set in onCreate from the serializable extra; the cast throws if the extra is missing or has
     * another type.
     */
    private lateinit var chatInfo: ChatInfo
    private val adapter = MessageAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            // 使用返回键
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }

        chatInfo = intent.getSerializableExtra("chatInfo") as ChatInfo
        title = chatInfo.chatName

        // Vertical and not reversed, so the last message in the list is drawn at the bottom, which
        // is why showMessages scrolls to the last index.
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter
        sendButton.setOnClickListener {
            onClickSend()
        }
        showMessages()
    }

    /**
     * The conversation with the peer; null when IM is not logged in.
     */
    private fun conversation(): TIMConversation? {
        // Not cached, so each call reflects the current login state.
        return ConversationManager.getInstance().getConversation(chatInfo.type, chatInfo.id)
    }

    private fun showMessages() {
        // When there is no conversation, the list becomes empty instead of keeping stale messages.
        adapter.messages = conversation()?.messages ?: emptyList()
        adapter.notifyDataSetChanged()
        // Guards the empty list, where the last index would be -1. With 5 messages the scroll goes
        // to position 4.
        if (adapter.itemCount > 0) {
            recyclerView.scrollToPosition(adapter.itemCount - 1)
        }
    }

    private fun onClickSend() {
        val text = inputField.text.toString()
        // Only an empty string is rejected; text made of spaces is still sent.
        if (text.isEmpty()) {
            Toast.makeText(this, R.string.chat_content_required, Toast.LENGTH_SHORT).show()
            return
        }
        val conversation = conversation()
        if (conversation == null) {
            Toast.makeText(this, R.string.chat_not_logged_in, Toast.LENGTH_SHORT).show()
            return
        }
        // Both callbacks touch views directly, so they rely on the SDK delivering them on the main
        // thread.
        conversation.sendMessage(TIMMessage(text), object : TIMValueCallBack<TIMMessage> {
            override fun onSuccess(message: TIMMessage?) {
                inputField.text.clear()
                showMessages()
            }

            override fun onError(code: Int, desc: String?) {
                Log.d(TAG, "sendMessage onError() called with: code = [$code], desc = [$desc]")
                Toast.makeText(this@ChatActivity, desc, Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Holds whatever list showMessages assigns. The caller must call notifyDataSetChanged after
     * replacing messages.
     */
    class MessageAdapter : RecyclerView.Adapter<MessageAdapter.ViewHolder>() {
        var messages: List<TIMMessage> = emptyList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_chat_message, parent, false)
            )
        }

        override fun getItemCount(): Int = messages.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(messages[position])
        }

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * Looks the views up on every bind. The time is shown in the device's default locale
             * format, and msgTime is multiplied by 1000 because Date expects milliseconds (90
             * becomes 90000).
             */
            fun bind(message: TIMMessage) {
                val messageLabel = itemView.findViewById<TextView>(R.id.messageLabel)
                messageLabel.text = message.text
                // 自己的消息靠右
                messageLabel.gravity = if (message.isSelf) Gravity.END else Gravity.START
                // msgTime is in seconds
                itemView.findViewById<TextView>(R.id.timeLabel).text =
                    SimpleDateFormat.getDateTimeInstance().format(Date(message.msgTime * 1000))
            }
        }
    }
}
