/*
 * Shows each comment of a list in its own row, with the author's avatar, nickname, formatted time,
 * text and a reply count, and passes taps on a row's more-label, report button or reply button to
 * callbacks set by the owner. The adapter creates holders, and each holder stores the comment it
 * last bound so that its click listeners, set once when the holder is created, always report the
 * row's current comment.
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
import kotlinx.android.synthetic.main.item_comment_all.*
import kotlinx.android.synthetic.main.item_comment_all.view.*

class AllCommentAdapter(
    private val context: Context,
    private val comments: List<Comment>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater = LayoutInflater.from(context)

    // The three callbacks are optional: each listener checks isInitialized first, so a tap on a
    // button whose callback was never set does nothing.
    lateinit var onClickMore: (Comment) -> Unit
    lateinit var onClickReply: (Comment) -> Unit
    lateinit var onClickReport: (Comment) -> Unit


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = inflater.inflate(R.layout.item_comment_all, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return comments.size
    }

    // Only holders of this adapter's ViewHolder type are bound; any other holder is left
    // untouched.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder){
            is ViewHolder ->
                holder.bindData(this.comments[position])
        }
    }

    inner class ViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer{
        /**
         * Assigned in bindData before the row can be seen, so the click listeners never read it
         * unset.
         */
        lateinit var comment : Comment

        init {
            containerView.moreLabel.setOnClickListener {
                if (this@AllCommentAdapter::onClickMore.isInitialized) {
                    onClickMore(comment)
                }
            }

            containerView.reportBtn.setOnClickListener {
                if (this@AllCommentAdapter::onClickReport.isInitialized) {
                    onClickReport(comment)
                }
            }

            containerView.replyCommentBtn.setOnClickListener {
                if (this@AllCommentAdapter::onClickReply.isInitialized) {
                    onClickReply(comment)
                }
            }

        }

        fun bindData(comment: Comment){
            this.comment = comment
            if (comment.userInfo.headImage != null){
                Glide.with(context)
                    .load(comment.userInfo.headImage)
                    .centerCrop()
                    .into(avatarView)
            }else{
                // Without an avatar URL the image is emptied, so a recycled row does not keep the
                // previous author's picture.
                avatarView.setImageBitmap(null)
            }
            titleLabel.text = comment.userInfo.nickName
            timeLabel.text = DateFormat.format("yyyy/MM/dd HH:mm",comment.createTime)
            contentLabel.text = comment.content

            // With a count of 3 the label is shown with the more_comment string formatted with 3;
            // a count of 0 or less hides it and removes its space.
            if(comment.dynamicCommentCount>0){
                moreLabel.visibility = View.VISIBLE
                moreLabel.text = context.getString(R.string.more_comment, comment.dynamicCommentCount)
            }else{
                moreLabel.visibility = View.GONE
            }

        }

    }

}
