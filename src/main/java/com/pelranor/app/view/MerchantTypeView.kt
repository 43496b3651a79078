/*
 * Shows a ring view with a set of tag images placed evenly on a circle around it, and the selected
 * tag is drawn with its selected logo. Each constructor adds the ring as child 0, and every
 * rebuild removes only the children after it. Setting tagList selects the first tag and renders
 * the items once the view is laid out. Tapping an item changes the selection, rebuilds all items
 * and then reports the tap through onClickItem.
 */
package com.pelranor.app.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.doOnLayout
import com.bumptech.glide.Glide
import com.pelranor.app.R
import com.pelranor.app.model.MerchantTag
import de.hdodenhof.circleimageview.CircleImageView

class MerchantTypeView : ConstraintLayout {

    /**
     * Compared with each tag by equals to choose which logo to load.
     */
    var selectedTag: MerchantTag? = null
    var onClickItem: ((ImageView, MerchantTag) -> Unit)? = null
    var tagList: List<MerchantTag>? = null
        set(value) {
            field = value
            // A null or empty list leaves the current selection and views as they are. Items are
            // sized from the width, so they are drawn once the view is laid out, in place of the
            // earlier ones.
            if (value != null && value.isNotEmpty()) {
                selectedTag = value.first()
                doOnLayout {
                    removeViews(1, childCount - 1)
                    renderItem()
                }
            }
        }

    constructor(context: Context) : super(context) {
        addView(SwitchRingView(context).apply {
            id = R.id.switchRingView
            layoutParams = ConstraintLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        })
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        addView(SwitchRingView(context).apply {
            id = R.id.switchRingView
            layoutParams = ConstraintLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        })
    }

    private fun renderItem() {
        // The division is done on integers before the float conversion: 4 tags give 90°, but 7
        // give 51°, so the last gap is wider.
        val angle = (360 / (tagList?.size ?: 1)).toFloat()
        // A view 700 px wide gives items 200 px square on a circle of radius 180 px.
        val size = (width / 3.5).toInt()

        tagList?.forEachIndexed { index, item ->
            CircleImageView(context).apply {
                val view = this
                // Ids 1 to n give ConstraintSet a handle for each item.
                view.id = index + 1
                view.layoutParams = ConstraintLayout.LayoutParams(size, size)
                Glide.with(view).load(if (selectedTag == item) item.selectLogo else item.logo).into(view)
                view.setOnClickListener(object : OnClickListener {
                    override fun onClick(v: View) {
                        selectedTag = item
                        // The view handed to onClickItem below is the tapped one, which this
                        // rebuild has already removed from the layout.
                        this@MerchantTypeView.removeViews(1, this@MerchantTypeView.childCount - 1)
                        renderItem()
                        onClickItem?.invoke(view, item)
                    }

                })
                this@MerchantTypeView.addView(view)

                // Place the item on a circle around the ring view
                ConstraintSet().apply {
                    // Cloned after each addView, so the set includes the new item and keeps the
                    // placements of earlier items when it is applied.
                    clone(this@MerchantTypeView)
                    constrainCircle(view.id, R.id.switchRingView, (size * 0.9).toInt(), index * angle)
                    applyTo(this@MerchantTypeView)
                }
            }
        }
    }

}
