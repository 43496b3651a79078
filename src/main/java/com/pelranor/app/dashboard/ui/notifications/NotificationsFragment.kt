/*
 * Lists comment, notice and chat rows in a RecyclerView fed by ConversationVM. fetch takes the
 * list from the fragment-scoped view model and submits each emission to MessageAdapter. The
 * adapter diffs the new list against the old one and picks a view holder by each item's type.
 * fetch runs when the view is created, on every resume, and whenever the fragment is shown again
 * after being hidden. Chat rows look up their peer's profile asynchronously and tag the row with
 * the peer, so a late answer meant for a recycled row is ignored.
 */
package com.pelranor.app.dashboard.ui.notifications

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.pelranor.app.Config
import com.pelranor.app.R
import com.pelranor.app.comment.CommentListActivity
import com.pelranor.app.conversation.ChatActivity
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMUserProfile
import com.tencent.imsdk.TIMValueCallBack
import com.tencent.imsdk.conversation.ConversationManager
import com.tencent.imsdk.friendship.TIMFriendshipManager
import com.tencent.qcloud.tim.uikit.TUIKit
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo

import de.hdodenhof.circleimageview.CircleImageView

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.fragment_notifications.*

import java.text.SimpleDateFormat
import java.util.Date

/**
 * This is the log tag for the read-marking callbacks in CommentItemViewHolder.
 */
private const val TAG = "NotificationsFragment"

class NotificationsFragment : Fragment() {

    /**
     * The adapter is created in onViewCreated. fetch dereferences it with !!, so fetch depends on
     * the view having been created first.
     */
    private var adapter: MessageAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Puts a function returning the TIMManager singleton into TUIKit's extensions under the
        // "TIMCloud.getInstance" key. This is done on every view creation, before the layout is
        // inflated.
        TUIKit.getExtensions()["TIMCloud.getInstance"] =
            fun(): TIMManager {
                return TIMManager.getInstance()
            }

        return inflater.inflate(R.layout.fragment_notifications, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adapter = MessageAdapter()

        recyclerView.adapter = adapter
        recyclerView.layoutManager =
            LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)

        // The first load happens here. onResume, which follows, triggers another fetch.
        fetch()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Only showing triggers a reload. Hiding the fragment does nothing.
        if (!hidden) {
            fetch()
        }
    }

    override fun onResume() {
        super.onResume()
        fetch()
    }

    private fun fetch() {
        // ViewModelProvider(this) returns the same ConversationVM for this fragment on every call,
        // so repeated fetches share one view model. Observing with viewLifecycleOwner stops
        // delivery once the view is destroyed.
        val vm = ViewModelProvider(this)[ConversationVM::class.java]
        vm.fetchList().observe(viewLifecycleOwner, Observer {
            adapter!!.submitList(it)
        })
    }

    inner class MessageAdapter :
        ListAdapter<ConversationInfo, MessageAdapter.ViewHolder>(
            object : DiffUtil.ItemCallback<ConversationInfo>() {
                override fun areItemsTheSame(
                    oldItem: ConversationInfo,
                    newItem: ConversationInfo
                ): Boolean {
                    // Comment and notice items match on type alone, so a new comment item replaces
                    // the old one in place instead of being removed and inserted. Chat items match
                    // on peer: two items for the same peer are the same row. Any other type never
                    // matches, so it is always redrawn as a new row.
                    return when (oldItem.type) {
                        COMMENT -> {
                            oldItem.type == newItem.type
                        }
                        NOTICE -> {
                            oldItem.type == newItem.type
                        }
                        CONVERSATION -> {
                            oldItem.conversation.peer == newItem.conversation.peer
                        }
                        else -> false
                    }
                }

                override fun areContentsTheSame(
                    oldItem: ConversationInfo,
                    newItem: ConversationInfo
                ): Boolean {
                    // Rows are rebound only when ConversationInfo's equals reports a difference
                    // between the old and new item.
                    return oldItem == newItem
                }
            }
        ) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // viewType is the item's type constant, returned by getItemViewType. Any type other
            // than COMMENT or NOTICE gets the plain chat layout.
            return when (viewType) {
                COMMENT -> CommentItemViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.chat_comment_item, parent, false)
                )
                NOTICE -> NoticeItemViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.chat_notice_item, parent, false)
                )
                else -> ViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.chat_item, parent, false)
                )
            }
        }

        override fun getItemViewType(position: Int): Int {
            val item = getItem(position)
            return item.type
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val conversationInfo = getItem(position)
            // This has no else branch. A row whose type is not one of the three constants is left
            // unbound.
            when (conversationInfo.type) {
                COMMENT -> {
                    (holder as CommentItemViewHolder).apply {
                        bind(conversationInfo as CommentConversationInfo)
                    }
                }
                NOTICE -> {
                    (holder as NoticeItemViewHolder).apply {
                        bind(conversationInfo as NoticeConversationInfo)
                    }
                }
                CONVERSATION -> {
                    // Chat rows use the base ViewHolder, whose bindData loads the message, the
                    // time and the peer profile.
                    holder.apply {
                        bindData(conversationInfo.conversation)
                    }
                }
            }
        }

        // This is the base holder for all three row kinds. Only chat rows use its bindData; the
        // comment and notice subclasses override it with empty bodies.
        open inner class ViewHolder(override val containerView: View) :
            RecyclerView.ViewHolder(containerView), LayoutContainer {
            open fun bindData(conversation: Conversation) {
                // The last message and its time, msgTime in seconds as on the comment row; empty
                // for a conversation without messages.
                containerView.findViewById<TextView>(R.id.messageLabel).text = conversation.lastMsg?.text
                containerView.findViewById<TextView>(R.id.timeLabel).text = conversation.lastMsg?.let {
                    // msgTime is in seconds, but Date takes milliseconds. For example, a msgTime
                    // of 90 becomes Date(90000).
                    SimpleDateFormat.getDateTimeInstance().format(Date(it.msgTime * 1000))
                }
                val peer = conversation.peer
                // The row remembers its peer, so a profile answer for an earlier peer of a
                // recycled row is dropped.
                containerView.tag = peer
                // A chat row opens the chat with its peer, titled with the nickname kept below.
                containerView.setOnClickListener {
                    startActivity(Intent(containerView.context, ChatActivity::class.java).apply {
                        val chatInfo = ChatInfo().apply {
                            // The chat title is read when the row is tapped, not when it is bound.
                            // It is null if the profile lookup has not finished yet or has failed.
                            chatName = containerView.getTag(R.id.tim_nickname) as String?
                            id = peer
                            type = TIMConversationType.C2C
                            isTopChat = false
                        }
                        putExtra("chatInfo", chatInfo)
                    })
                }
                // load the peer's avatar and nickname
                TIMFriendshipManager.getInstance().getUsersProfile(
                    listOf(peer),
                    false,
                    object : TIMValueCallBack<List<TIMUserProfile>> {
                        override fun onSuccess(profiles: List<TIMUserProfile>?) {
                            // If the row has been rebound to a different peer, this answer belongs
                            // to the old peer and is dropped.
                            if (containerView.tag != peer) return
                            // Only the first profile is used. A null or empty result leaves the
                            // avatar and name as they were; a null faceUrl clears the avatar.
                            profiles?.firstOrNull()?.let {
                                val faceUrl = it.faceUrl
                                if (faceUrl != null) {
                                    // Nothing is drawn once the fragment has left its activity.
                                    val context = this@NotificationsFragment.context ?: return
                                    Glide.with(context).load(faceUrl)
                                        .centerCrop()
                                        .into(containerView.findViewById<CircleImageView>(R.id.avatarView))
                                } else {
                                    containerView.findViewById<CircleImageView>(R.id.avatarView).setImageBitmap(null)
                                }
                                containerView.findViewById<TextView>(R.id.nameLabel).text = it.nickName
                                // The nickname is stored under a separate tag key, so the peer tag
                                // used by the checks above stays intact.
                                containerView.setTag(R.id.tim_nickname, it.nickName)
                            }
                        }

                        // Clearing them avoids a recycled row keeping another peer's avatar, name
                        // and chat title after a failed lookup.
                        override fun onError(code: Int, desc: String?) {
                            if (containerView.tag != peer) return
                            containerView.findViewById<CircleImageView>(R.id.avatarView).setImageBitmap(null)
                            containerView.findViewById<TextView>(R.id.nameLabel).text = null
                            containerView.setTag(R.id.tim_nickname, null)
                        }
                    })
            }
        }

        inner class CommentItemViewHolder(override val containerView: View) :
            ViewHolder(containerView), LayoutContainer {
            /**
             * The click listener is set once, when the holder is created, because the action does
             * not depend on which item is bound.
             */
            init {
                // mark the comment notices as read before opening the comment list
                containerView.findViewById<View>(R.id.container).setOnClickListener {
                    // Marks the C2C conversation with Config.kImNoticeAccount as read up to its last
                    // message. The result is only logged, and the comment list opens whether or
                    // not this succeeds, or whether the conversation exists.
                    val conv = ConversationManager.getInstance().getConversation(
                        TIMConversationType.C2C,
                        Config.kImNoticeAccount
                    )
                    if (conv != null) {
                        // Messages are marked read up to the conversation's current last message.
                        conv.setReadMessage(conv.lastMsg, object : TIMCallBack {
                            override fun onSuccess() {
                                Log.d(TAG, "setReadMessage onSuccess() called")
                            }

                            override fun onError(code: Int, desc: String?) {
                                Log.d(TAG, "setReadMessage onError() called with: code = [$code], desc = [$desc]")
                            }
                        })
                    }
                    // This opens the comment list without waiting for setReadMessage to finish.
                    startActivity(
                        Intent(
                            containerView.context,
                            CommentListActivity::class.java
                        )
                    )
                }
            }

            fun bind(conversationInfo: CommentConversationInfo) {
                val lastMessageInfo = conversationInfo.lastMsgInfo
                val msg = lastMessageInfo.msg
                // Only a message sent from the notice account updates the text and the unread dot.
                // From any other sender, both keep whatever an earlier bind left.
                when (lastMessageInfo.from) {
                    Config.kImNoticeAccount -> {
                        containerView.findViewById<TextView>(R.id.messageLabel).setText(
                            R.string.new_message_comment
                        )
                        containerView.findViewById<ImageView>(R.id.unreadView).apply {
                            // The dot shows only while the last message is unread.
                            visibility = if (msg.isRead) View.GONE else View.VISIBLE
                        }
                    }
                }
                // The time is set for every sender, converting seconds to milliseconds the same
                // way as on chat rows.
                containerView.findViewById<TextView>(R.id.timeLabel).text =
                    SimpleDateFormat.getDateTimeInstance()
                        .format(Date(lastMessageInfo.msg.msgTime * 1000))
            }

            /**
             * This is overridden as a no-op, so the base chat binding (profile lookup, click to
             * chat) never runs on a comment row.
             */
            override fun bindData(conversation: Conversation) {}
        }

        inner class NoticeItemViewHolder(override val containerView: View) :
            ViewHolder(containerView), LayoutContainer {
            /**
             * This binds nothing. A notice row shows its layout exactly as it was inflated.
             */
            fun bind(conversationInfo: NoticeConversationInfo) {
            }

            /**
             * This is a no-op like the comment holder's, so notice rows never get chat binding.
             */
            override fun bindData(conversation: Conversation) {}
        }
    }
}
