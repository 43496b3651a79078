/*
 * Lets the user choose media for a post and shows it in a four-column grid. canAdd decides whether
 * the trailing add cell exists; pick opens the gallery limited by what is already chosen;
 * onActivityResult appends the result and redraws. Holders are reused between media cells and the
 * add cell, so each bind method resets every view property the other one sets. The remove button
 * deletes its row from media and redraws the whole grid.
 */
package com.pelranor.app.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.pelranor.app.R
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.fragment_choose_image_video.*
import kotlinx.android.synthetic.main.item_choose_media.*

private const val REQUEST_MEDIA = 0x21
/**
 * With 3 pictures chosen, the gallery allows 6 more.
 */
private const val MAX_IMAGES = 9

/**
 * Grid of the chosen media with an "add" cell at the end. Either up to MAX_IMAGES pictures or one
 * video: the first pick may be pictures or a video, later picks are pictures only, and the add
 * cell goes away once a video or MAX_IMAGES pictures are chosen.
 */
class ChooseImageVideoFragment : Fragment() {

    private val media = mutableListOf<LocalMedia>()

    /**
     * The chosen media in display order; when the first is a video it is the only one.
     */
    val images: List<LocalMedia>
        get() = media

    private val adapter = MediaAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_choose_image_video, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mediaGrid.layoutManager = GridLayoutManager(context, 4)
        mediaGrid.adapter = adapter
    }

    /**
     * Empty allows any first pick; after that only pictures may be added, and only while fewer
     * than MAX_IMAGES are held, so a video ends adding at once.
     */
    private fun canAdd(): Boolean =
        media.isEmpty() || (!PictureMimeType.isVideo(media.first().pictureType) && media.size < MAX_IMAGES)

    private fun pick() {
        // The first pick may include videos; later picks are limited to images, so a video can
        // only enter an empty list.
        PictureSelector.create(this)
            .openGallery(if (media.isEmpty()) PictureMimeType.ofAll() else PictureMimeType.ofImage())
            .maxSelectNum(MAX_IMAGES - media.size)
            .forResult(REQUEST_MEDIA)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_MEDIA && resultCode == Activity.RESULT_OK) {
            val picked = PictureSelector.obtainMultipleResult(data)
            // A video is kept alone, even when pictures were picked with it.
            val video = picked.firstOrNull { PictureMimeType.isVideo(it.pictureType) }
            if (video != null) media.add(video) else media.addAll(picked)
            // A full redraw, because the add cell may appear or vanish along with the new rows.
            adapter.notifyDataSetChanged()
        }
    }

    inner class MediaAdapter : RecyclerView.Adapter<MediaAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_choose_media, parent, false))
        }

        /**
         * The add cell is one extra row at the end: 4 pictures give 5 rows, 9 give 9, and a single
         * video gives 1.
         */
        override fun getItemCount(): Int = media.size + if (canAdd()) 1 else 0

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Positions past the last medium can only be the add cell.
            if (position < media.size) holder.bindMedia(media[position]) else holder.bindAdd()
        }

        inner class ViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

            init {
                removeMediaButton.setOnClickListener {
                    // adapterPosition is the row's current position, so removal stays correct
                    // after earlier rows were deleted.
                    media.removeAt(adapterPosition)
                    notifyDataSetChanged()
                }
            }

            fun bindMedia(item: LocalMedia) {
                // Undoes what bindAdd set, in case this holder last showed the add cell.
                mediaImage.scaleType = ImageView.ScaleType.CENTER_CROP
                mediaImage.contentDescription = null
                mediaImage.setOnClickListener(null)
                Glide.with(mediaImage).load(item.path).into(mediaImage)
                videoIcon.visibility = if (PictureMimeType.isVideo(item.pictureType)) View.VISIBLE else View.GONE
                removeMediaButton.visibility = View.VISIBLE
            }

            fun bindAdd() {
                // Clearing stops a pending image load from replacing the add icon.
                Glide.with(mediaImage).clear(mediaImage)
                mediaImage.scaleType = ImageView.ScaleType.CENTER
                mediaImage.setImageResource(android.R.drawable.ic_menu_add)
                mediaImage.contentDescription = getString(R.string.media_add)
                // Only the add cell opens the gallery; bindMedia removes this listener again.
                mediaImage.setOnClickListener { pick() }
                videoIcon.visibility = View.GONE
                removeMediaButton.visibility = View.GONE
            }
        }
    }
}
