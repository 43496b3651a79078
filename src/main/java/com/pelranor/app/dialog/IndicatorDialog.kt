/*
 * Shows a square loading dialog that cannot be cancelled. It is a centred ProgressBar inside a
 * FrameLayout with the indicator background, sized from the dp150 dimension.
 */
package com.pelranor.app.dialog

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.pelranor.app.R

class IndicatorDialog(context: Context)  : AlertDialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val width = context.resources.getDimensionPixelSize(R.dimen.dp150)

        val v = FrameLayout(context).apply {
            setBackgroundResource(R.drawable.indicator_bg)

            ProgressBar(context).apply {
                layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
            }.also {
                addView(it)
            }
        }
        setContentView(v)

        // The window is sized width by width in pixels. Clearing its own background leaves only
        // the FrameLayout's drawable visible.
        this.window?.apply {
            setLayout(width, width)
            setBackgroundDrawable(null)
        }

        // Neither the back key nor a touch outside closes it, so the code that shows it must call
        // dismiss.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }
}
