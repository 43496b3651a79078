/*
 * An editable tag box 120 dp wide, laid out for a flexbox, with a cancel icon in its top right
 * corner that removes the box from the container holding it. Its field and icon are created lazily
 * when the constructor adds them. Losing focus restyles the box: empty text restores the plain
 * background and hides the icon, while other text gets a border, shows the icon and gains a
 * leading "#". The text property reads and writes the field using the same "#" rule.
 */
package com.pelranor.app.view

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import com.blankj.utilcode.util.ConvertUtils
import com.google.android.flexbox.FlexboxLayout
import com.pelranor.app.R

class ServiceTagView : FrameLayout {
    private val cancelView by lazy {
        ImageView(context).apply {
            layoutParams = LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.END or Gravity.TOP)
            setImageResource(R.drawable.ic_cancel_gray_24dp)
            setOnClickListener {
                (parent.parent as ViewGroup).removeView(this@ServiceTagView)
            }
            // INVISIBLE rather than GONE, so the icon keeps its place in the layout.
            this.visibility = View.INVISIBLE
        }
    }
    private val editText by lazy {
        EditText(context).apply {
            val editText = this
            layoutParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                topMargin = ConvertUtils.dp2px(10f)
                // The 10 dp top and right margins leave room at the top right corner for the icon.
                rightMargin = topMargin
            }
            setBackgroundResource(R.drawable.service_tag_field_bg)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            gravity = Gravity.CENTER
            setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    if (editText.text.isEmpty()) {
                        editText.setBackgroundResource(R.drawable.service_tag_field_bg)
                        cancelView.visibility = View.INVISIBLE
                    } else {
                        editText.setBackgroundResource(R.drawable.merchant_join_input_border)
                        cancelView.visibility = View.VISIBLE
                        // The check uses the untrimmed text, so " abc" becomes "# abc".
                        if (!editText.text.toString().startsWith("#")) {
                            editText.setText("#${editText.text}")
                        }
                    }
                } else {
                    editText.setBackgroundResource(R.drawable.merchant_join_input_border)
                }
            }
        }
    }

    constructor(context: Context) : super(context) {
        layoutParams = FlexboxLayout.LayoutParams(ConvertUtils.dp2px(120f), WRAP_CONTENT)
        addView(editText)
        addView(cancelView)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        layoutParams = FlexboxLayout.LayoutParams(ConvertUtils.dp2px(120f), WRAP_CONTENT)
        addView(editText)
        addView(cancelView)
    }

    var text: String
        get() = editText.text.toString().trim().let {
            val txt = it.trim()
            if (txt.isNotEmpty() && !txt.startsWith("#")) {
                "#$txt"
            } else txt
        }
        set(value) {
            editText.setText(value)
            // An empty value leaves the background and the icon as they were.
            if (value.isNotEmpty()) {
                editText.setBackgroundResource(R.drawable.merchant_join_input_border)
                cancelView.visibility = View.VISIBLE
            }
        }
}
