/*
 * Builds a one-child button view: a TextView reading action_save in white 16sp text on the
 * menu_save_bg drawable, identical from either constructor.
 */
package com.pelranor.app.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.TextView
import com.blankj.utilcode.util.ConvertUtils
import com.pelranor.app.R

class MenuItemSave : FrameLayout {
    constructor(context: Context) : super(context) {
        addView(TextView(context).apply {
            setBackgroundResource(R.drawable.menu_save_bg)
            setText(R.string.action_save)
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).also {
                // 14dp scaled by density, e.g. 28px at density 2; hdp halves it with integer
                // division, so an odd 21px rounds down to 10.
                val dp = ConvertUtils.dp2px(14f)
                val hdp = dp / 2
                // This padding belongs to the TextView, the apply receiver, not to the layout
                // params; it yields 28px sides and 14px top and bottom at density 2.
                setPadding(dp, hdp, dp, hdp)
                // Spaces the label from the frame's end edge by the same 14dp.
                it.marginEnd = dp
            }
        })
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        addView(TextView(context).apply {
            setBackgroundResource(R.drawable.menu_save_bg)
            setText(R.string.action_save)
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).also {
                val dp = ConvertUtils.dp2px(14f)
                val hdp = dp / 2
                setPadding(dp, hdp, dp, hdp)
                it.marginEnd = dp
            }
        })
    }
}
