/*
 * Shows a mutable list of Moment entries as RecyclerView rows built from item_moment, each with
 * pictures or video covers, avatar, business name, content, time, comment count and like state.
 * The owner assigns the click lambdas after construction. Each holder wires its listeners once in
 * init, and those listeners read the moment bound most recently, so they follow recycling. Rows
 * read the list by index on every bind, so callers that change it must notify the adapter.
 */
package com.pelranor.app.merchant.adapter

import android.content.Context
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.pelranor.app.R
import com.pelranor.app.model.Moment

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_moment.*

class MomentAdapter(val context: Context, val moments: MutableList<Moment>) : RecyclerView.Adapter<MomentAdapter.ViewHolder>() {

    lateinit var onClickImage: (position: Int, moment: Moment) -> Unit
    lateinit var onClickLight: (position: Int, lightLabel: TextView, moment: Moment) -> Unit
    lateinit var onClickComment: (position: Int, moment: Moment) -> Unit
    lateinit var onClickAvatar: (position: Int, moment: Moment) -> Unit

    // Created once from the adapter's context and reused for every row.
    private val inflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflater.inflate(R.layout.item_moment, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = moments.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindData(moments[position])
    }

    inner class ViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
        LayoutContainer {

        /**
         * Reassigned on every bind; click handlers read it at click time, so a recycled holder
         * reports its current moment.
         */
        lateinit var moment: Moment

        init {
            pictureGridView.clickListener = { _, _, i -> onClickImage(i, moment) }
            // Unset lateinit callbacks are skipped rather than throwing; adapterPosition is read
            // at click time and can be NO_POSITION after removal.
            lightLabel.setOnClickListener { if (this@MomentAdapter::onClickLight.isInitialized) onClickLight(adapterPosition, lightLabel, moment) }
            commentLabel.setOnClickListener { if (this@MomentAdapter::onClickComment.isInitialized) onClickComment(adapterPosition, moment) }
            avatarView.setOnClickListener { if (this@MomentAdapter::onClickAvatar.isInitialized) onClickAvatar(adapterPosition, moment) }
        }

        fun bindData(moment: Moment) {
            this.moment = moment
            // The icon depends only on video being present; with image null and two videos, two
            // cover URLs show with the icon, and with both null the grid is empty.
            pictureGridView.showVideoIcon = moment.video != null
            // Images take precedence; otherwise video covers are shown
            pictureGridView.images = moment.image?.map { it.url} ?: moment.video?.map { it.coverUrl } ?: emptyList()
            if (moment.userInfo.headImage != null) {
                Glide.with(context).load(moment.userInfo.headImage).into(avatarView)
            } else {
                // Clearing keeps a recycled row from showing the previous user's avatar.
                avatarView.setImageBitmap(null)
            }
            titleLabel.text = moment.businessInfo.name
            contentLabel.text = moment.content
            timeLabel.text = DateFormat.format("yyyy/MM/dd HH:mm", moment.createTime)
            commentLabel.text = moment.dynamicCommentCount.toString()

            if (moment.isLike) {
                // Both branches set the drawable so a recycled row never keeps the previous like
                // state.
                lightLabel.setCompoundDrawablesWithIntrinsicBounds(moment.lightImageRes, 0, 0, 0)
            } else {
                lightLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.light, 0, 0, 0)
            }
        }
    }
}
