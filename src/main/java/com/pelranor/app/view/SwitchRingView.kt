/*
 * Draws two concentric translucent discs, each centred in the view: a full one with radius half
 * the height, and a smaller one on top, inset by the ring_border dimension. The view also consumes
 * every touch event.
 */
package com.pelranor.app.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.pelranor.app.R

class SwitchRingView : View {
    constructor(context: Context) : super(context) {
        // The property initializers below run before this body in either constructor, so the
        // paints already exist here.
        ringPaint.color = Color.parseColor("#7fffffff")
        grayPaint.color = Color.parseColor("#7f234D87")
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        ringPaint.color = Color.parseColor("#7fffffff")
        grayPaint.color = Color.parseColor("#7f234D87")
    }

    private val ringPaint = Paint()
    private val grayPaint = Paint()

    override fun onDraw(canvas: Canvas?) {
        canvas?.apply {
            // Both radii come from the height only, so a view narrower than it is tall crops the
            // circles at the sides.
            drawCircle((width / 2).toFloat(), (height / 2).toFloat(),
                (height / 2).toFloat(), grayPaint)
            drawCircle(
                (width / 2).toFloat(), (height / 2).toFloat(),
                (height / 2).toFloat() - resources.getDimensionPixelSize(
                    R.dimen.ring_border),
                ringPaint)
        }

    }

    override fun performClick(): Boolean {
        super.performClick()
        // The super call still fires any click listener, but the method always reports false.
        return false
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Every event is consumed without calling super, so touches never reach View's own click
        // handling.
        return true
    }
}
