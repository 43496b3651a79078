/*
 * Shows the home feed's moments as a diffed list. The DiffUtil callback matches rows by dynamicId
 * and treats contents as changed only when the wrapper object differs. Each holder wires its tap
 * listeners once, in init; the listeners read whichever item was bound last. The holder that
 * AdapterClickListener receives also offers openComment, share and moreAction, which start screens
 * or dialogs from the adapter's context.
 */
package com.pelranor.app.dashboard.ui.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.entity.LocalMedia
import com.pelranor.app.R
import com.pelranor.app.dialog.ReportCommentDialog
import com.pelranor.app.merchant.AllCommentActivity

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_home_moment.*

/**
 * The home feed's rows. context must be the hosting activity: the rows open screens and dialogs
 * from it.
 */
class MomentAdapter(val context: Context, private val listener: AdapterClickListener) :
    ListAdapter<QueryMomentsResp.Moment, MomentAdapter.MomentViewHolder>(
        object : DiffUtil.ItemCallback<QueryMomentsResp.Moment>() {
            // Rows keep their identity across a reload by dynamicId, so a refreshed list updates
            // rows in place instead of removing and re-adding them.
            override fun areItemsTheSame(oldItem: QueryMomentsResp.Moment, newItem: QueryMomentsResp.Moment) =
                oldItem.moment.dynamicId == newItem.moment.dynamicId

            // A changed row comes as a new object, so identity tells which rows to redraw.
            override fun areContentsTheSame(oldItem: QueryMomentsResp.Moment, newItem: QueryMomentsResp.Moment) =
                oldItem === newItem
        }
    ) {

    // Inflating with the adapter's context, not the parent's, gives rows the hosting activity's
    // theme.
    private val inflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MomentViewHolder {
        return MomentViewHolder(inflater.inflate(R.layout.item_home_moment, parent, false))
    }

    override fun onBindViewHolder(holder: MomentViewHolder, position: Int) {
        holder.bindData(getItem(position))
    }

    // An inner class, so the holder can reach the adapter's context and listener.
    inner class MomentViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
        LayoutContainer {

        // Reassigned on every bind; the listeners read it at tap time.
        lateinit var item: QueryMomentsResp.Moment

        /**
         * Listeners are attached once per holder rather than on every bind, because they read item
         * only when tapped.
         */
        init {
            // Of the grid's three click arguments, only the tapped index is used.
            pictureGridView.clickListener = { _, _, index -> preview(index) }
            lightLabel.setOnClickListener { listener.onMomentLikeItem(this, item) }
            commentLabel.setOnClickListener { listener.onMomentCommentItem(this, item) }
            shareLabel.setOnClickListener { listener.onMomentShareItem(this, item) }
            moreButton.setOnClickListener { listener.onMomentMoreActionItem(this, item) }
        }

        fun bindData(item: QueryMomentsResp.Moment) {
            this.item = item
            val moment = item.moment
            pictureGridView.showVideoIcon = moment.video != null
            // Images win over the video: with no images, a video's cover URLs are shown, and with
            // neither the grid is emptied so a recycled row shows nothing from its last moment.
            pictureGridView.images = moment.image?.map { it.url } ?: moment.video?.map { it.coverUrl } ?: emptyList()
            // A null image clears the view, so a recycled row does not keep another avatar.
            Glide.with(context).load(moment.userInfo.headImage).into(avatarView)
            titleLabel.text = moment.businessInfo.name
            contentLabel.text = moment.content
            timeLabel.text = DateFormat.format("yyyy/MM/dd HH:mm", moment.createTime)
            commentLabel.text = moment.dynamicCommentCount.toString()
            // A lit moment shows its own lightImageRes, otherwise the default light icon; the
            // zeros leave the top, right and bottom drawables empty.
            lightLabel.setCompoundDrawablesWithIntrinsicBounds(
                if (moment.isLike) moment.lightImageRes else R.drawable.light, 0, 0, 0)
        }

        fun openComment() {
            context.startActivity(Intent(context, AllCommentActivity::class.java).apply {
                // The moment is identified to AllCommentActivity by its dynamicId under the
                // "momentId" extra.
                putExtra("momentId", item.moment.dynamicId)
            })
        }

        fun share() {
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, item.moment.content)
            }
            // A null title lets the system chooser use its default heading.
            context.startActivity(Intent.createChooser(send, null))
        }

        fun moreAction() {
            // The report is filed as type "Dynamic" for this moment's id; the cast needs a
            // FragmentActivity host, or it throws.
            ReportCommentDialog("Dynamic", item.moment.dynamicId)
                .show((context as FragmentActivity).supportFragmentManager, "")
        }

        // A video is played, otherwise the images are previewed from the tapped one.
        private fun preview(index: Int) {
            val moment = item.moment
            if (moment.video != null) {
                // Only the first video in the list is played.
                PictureSelector.create(context as Activity).externalPictureVideo(moment.video.first().videoUrl)
            } else if (moment.image != null) {
                // The index is a position in moment.image, which matches the grid only because the
                // grid shows those same URLs in order.
                PictureSelector.create(context as Activity)
                    .themeStyle(R.style.picture_default_style)
                    .openExternalPreview(index, moment.image.map { LocalMedia().apply { path = it.url } })
            }
        }
    }
}
