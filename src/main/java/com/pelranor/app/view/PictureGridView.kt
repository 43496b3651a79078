/*
 * Shows a list of image URLs in a wrapping flexbox with dividers between items. One image becomes
 * a full-width tile half as tall, optionally inside a frame with a centred play icon; two or more
 * become square tiles a third of the width. Assigning images clears and rebuilds the grid, and
 * hides it when the list is empty. Each image view carries its position and URL as view tags and
 * its position as transitionName, and a tap passes them to clickListener once that has been set.
 */
package com.pelranor.app.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageView
import com.blankj.utilcode.util.ConvertUtils
import com.bumptech.glide.Glide
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.google.android.flexbox.JustifyContent
import com.pelranor.app.R

class PictureGridView : FlexboxLayout {

    var images: List<String> = ArrayList()
        set(value) {
            field = value
            this.init()
        }
    /**
     * Read only when a single image is rendered, so it must be set before images is assigned.
     */
    var showVideoIcon = false
    /**
     * Setting a width before assigning images skips the wait for layout.
     */
    var viewWidth: Int = -1
    private var videoIconWidth = ConvertUtils.dp2px(48f)
    /**
     * Until a caller assigns it, taps on the images are ignored.
     */
    lateinit var clickListener: (View, String, Int) -> Unit

    constructor(context: Context) : super(context) {
        justifyContent = JustifyContent.FLEX_START
        alignItems = AlignItems.CENTER
        flexWrap = FlexWrap.WRAP
        setShowDivider(SHOW_DIVIDER_MIDDLE)
        setDividerDrawable(resources.getDrawable(R.drawable.divider_1, null))
    }

    constructor(context: Context, attributes: AttributeSet) : super(context, attributes) {
        justifyContent = JustifyContent.FLEX_START
        alignItems = AlignItems.CENTER
        flexWrap = FlexWrap.WRAP
        setShowDivider(SHOW_DIVIDER_MIDDLE)
        setDividerDrawable(resources.getDrawable(R.drawable.divider_1, null))
    }

    private fun init() {
        removeAllViews()
        if (images.isEmpty()) {
            visibility = View.GONE
        } else {
            visibility = View.VISIBLE
            // -1 means the width is not known yet. post waits for layout so width is measured,
            // then caches it minus 2 dp per side; later assignments reuse the cached value. Each
            // posted render starts from an empty grid, so the last assignment shows once.
            if (viewWidth == -1) {
                post {
                    viewWidth = this.width - ConvertUtils.dp2px(2f) * 2
                    removeAllViews()
                    render()
                }
            } else {
                render()
            }
        }
    }

    private fun render() {
        if (images.size == 1) {
            // holder is either a new frame for the picture and play icon, or this grid itself.
            val holder = if (showVideoIcon) {
                FrameLayout(context).apply {
                    layoutParams = FlexboxLayout.LayoutParams(viewWidth, viewWidth / 2)
                    this@PictureGridView.addView(this)
                }
            } else this
            ImageView(context).apply {
                // With viewWidth 600 the lone picture is 600 by 300 px, either placed directly in
                // the grid or filling the frame of that size.
                layoutParams = if (holder is PictureGridView) FlexboxLayout.LayoutParams(viewWidth, viewWidth / 2) else FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                setTag(R.id.position, 0)
                setTag(R.id.url, images[0])
                holder.addView(this)
                Glide.with(this@PictureGridView).load(images[0]).centerCrop().into(this)
                setOnClickListener { v ->
                    if (this@PictureGridView::clickListener.isInitialized) {
                        // Position and URL are read back from the tapped view's tags.
                        clickListener(v, v.getTag(R.id.url) as String, v.getTag(R.id.position) as Int)
                    }
                }
                transitionName = "0"
            }
            if (showVideoIcon) {
                ImageView(context).apply {
                    layoutParams = FrameLayout.LayoutParams(videoIconWidth, videoIconWidth, Gravity.CENTER)
                    setImageResource(R.drawable.play)
                    isFocusable = false
                    // Neither focusable nor clickable, so taps on the icon fall through to the
                    // picture below.
                    isClickable = false
                    holder.addView(this)
                }
            }
        } else {
            images.forEachIndexed { index, item ->
                val size = (viewWidth / 3f).toInt()
                ImageView(context).apply {
                    layoutParams = FlexboxLayout.LayoutParams(size, size)
                    setTag(R.id.position, index)
                    setTag(R.id.url, item)
                    this@PictureGridView.addView(this)
                    Glide.with(this@PictureGridView).load(item).centerCrop().into(this)
                    setOnClickListener { v ->
                        if (this@PictureGridView::clickListener.isInitialized) {
                            clickListener(v, v.getTag(R.id.url) as String, v.getTag(R.id.position) as Int)
                        }
                    }
                    // The transition name matches the position passed to clickListener.
                    transitionName = index.toString()
                }

            }
        }
    }

}
