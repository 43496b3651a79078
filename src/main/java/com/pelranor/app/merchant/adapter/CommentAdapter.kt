/*
 * Lists comments as rows that show the author's avatar, nickname, formatted time and reply text,
 * plus the content of the item being replied to. Each holder keeps the comment it last bound, and
 * its listener, set once when it is created, passes that comment to onClickReply when the reply
 * label is tapped.
 */
package com.pelranor.app.merchant.adapter

import android.content.Context
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.pelranor.app.R
import com.pelranor.app.model.Comment

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_comment.*
import kotlinx.android.synthetic.main.item_comment.view.*

class CommentAdapter(
          val context: Context,
          var comments: List<Comment>
) : RecyclerView.Adapter<CommentAdapter.ViewHolder>() {

    // This listener has no isInitialized check, so onClickReply must be assigned before any reply
    // label can be tapped, or reading it throws.
    lateinit var onClickReply: (Comment) -> Unit

    private val inflater = LayoutInflater.from(context)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = inflater.inflate(R.layout.item_comment, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return comments.size
    }

    // Rows match list positions one to one, so a reassigned comments list must be the same length
    // or longer than the count the view last read.
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindData(this.comments[position])
    }

    inner class ViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer{
        /**
         * Set on every bind, so the shared listener from init always sees the row's current
         * comment.
         */
        lateinit var comment: Comment

        init {
            containerView.replyLabel.setOnClickListener {
                onClickReply(comment)
            }
        }

        fun bindData(comment: Comment){
            this.comment = comment
            if (comment.userInfo.headImage != null){
                Glide.with(context)
                    .load(comment.userInfo.headImage)
                    .centerCrop()
                    .into(avatarView)
            } else {
                // A recycled row goes back to the layout's blank avatar.
                Glide.with(context).clear(avatarView)
                // Clearing Glide first stops an earlier load from replacing this placeholder
                // colour once it finishes.
                avatarView.setImageResource(R.color.divider)
            }
            titleLabel.text = comment.userInfo.nickName
            timeLabel.text = DateFormat.format("yyyy/MM/dd HH:mm",comment.createTime)
            replyContent.text = comment.content
            // When dynamic is null the label gets null and shows no text.
            originTextLabel.text = comment.dynamic?.content

        }

    }

}
