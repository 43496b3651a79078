/*
 * Draws a two-button swipe menu beneath RecyclerView rows by painting it onto the canvas during
 * the ItemTouchHelper draw pass. On each frame the row's offset is clamped to two button widths,
 * the red delete button and the grey second button are painted under it, and a touch listener is
 * put on the RecyclerView with hit rectangles for both buttons. When the row settles back at rest,
 * the listener is removed and the strip is cleared. Subclasses supply the second button's label,
 * and callers set the two click callbacks.
 */
package com.pelranor.app.view

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.MotionEvent
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ConvertUtils

private const val TAG = "SwipeMoreCallback"

/**
 * Only left swipes are enabled and no drag directions; the buttons are not views, so they can be
 * tapped only through the listener set while drawing.
 */
abstract class SwipeMoreCallback : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
    private val textSize = ConvertUtils.sp2px(16f).toFloat()
    private val textPaint = Paint().apply {
        color = Color.WHITE
        textSize = this@SwipeMoreCallback.textSize
        isAntiAlias = true
    }
    private val deleteTextWidth = textPaint.measureText("删除")
    private val deleteBackground = ColorDrawable()
    private val pickBackground = ColorDrawable()
    private val deleteBackgroundColor = Color.parseColor("#f44336")
    private val pickBackgroundColor = Color.parseColor("#C8C7CC")
    private val clearPaint = Paint().apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    /**
     * Each button's width. At 2 px per dp this is 176 px, so the row can slide at most 352 px.
     */
    private val buttonWidth = ConvertUtils.dp2px(88f)

    /**
     * Both callbacks receive the adapter position of the row whose button was tapped; while null,
     * a tap on that button does nothing.
     */
    var onClickDelete: ((index: Int) -> Unit)? = null
    var onClickPick: ((index: Int) -> Unit)? = null

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        // Returning false rejects every move, which matches the zero drag directions passed to the
        // constructor.
        return false
    }

    /**
     * A completed swipe triggers nothing here; actions come only from button taps.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }

    /**
     * Last action seen by the touch listener. An UP counts as a tap only if it directly follows a
     * DOWN, so any MOVE in between cancels it.
     */
    private var lastMotionEvent = MotionEvent.ACTION_MOVE

    /**
     * Label of the left button for a row; it is called twice for every drawn frame.
     */
    abstract fun button1Text(position: Int): String

    override fun onChildDraw(
        canvas: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        val itemView = viewHolder.itemView
        // A zero offset while the finger is up means the row has returned to rest.
        val isCanceled = dX == 0.0f && !isCurrentlyActive

        val drawRow = { dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean ->
            super.onChildDraw(
                canvas,
                recyclerView,
                viewHolder,
                dX,
                dY,
                actionState,
                isCurrentlyActive
            )
        }

        // For example, dX of -500 with 176 px buttons becomes -352, so the row stops once both
        // buttons are exposed.
        val clippedDx = dX.coerceAtLeast((-buttonWidth * 2).toFloat())

        // A settled row draws no buttons, only the default child drawing, and takes no taps.
        if (isCanceled) {
            // Dropping the listener stops taps on the old button areas from firing once the row is
            // back in place.
            recyclerView.setOnTouchListener(null)
            clearCanvas(
                canvas, itemView.right + clippedDx, itemView.top.toFloat(),
                itemView.right.toFloat(), itemView.bottom.toFloat()
            )
            drawRow(clippedDx, dY, actionState, isCurrentlyActive)
            return
        }

        deleteBackground.color = deleteBackgroundColor
        deleteBackground.setBounds(
            itemView.right - buttonWidth,
            itemView.top,
            itemView.right, itemView.bottom
        )
        deleteBackground.draw(canvas)
        pickBackground.color = pickBackgroundColor
        pickBackground.setBounds(
            itemView.right + clippedDx.toInt() - buttonWidth,
            itemView.top,
            itemView.right - buttonWidth,
            itemView.bottom
        )
        pickBackground.draw(canvas)
        // Integer midpoint of the row. A baseline half the text size below it roughly centres the
        // labels vertically.
        val  centerY = itemView.bottom - (itemView.bottom - itemView.top) / 2

        canvas.drawText(
            "删除",
            itemView.right.toFloat() - (buttonWidth / 2) - (deleteTextWidth / 2),
            centerY + textSize / 2,
            textPaint
        )
        val button1TextWidth = textPaint.measureText(button1Text(viewHolder.adapterPosition))

        canvas.drawText(
            button1Text(viewHolder.adapterPosition),
            itemView.right.toFloat() - buttonWidth - (buttonWidth / 2) - (button1TextWidth / 2),
            centerY + textSize / 2,
            textPaint
        )

        // The hit areas always span full button widths from the row's right edge, however far the
        // row has slid.
        val deleteArea = RectF(
            itemView.right.toFloat() - buttonWidth, itemView.top.toFloat(),
            itemView.right.toFloat(), itemView.bottom.toFloat()
        )
        val pickArea = RectF(
            itemView.right.toFloat() - buttonWidth * 2, itemView.top.toFloat(),
            itemView.right.toFloat() - buttonWidth, itemView.bottom.toFloat()
        )
        // The listener is replaced on each frame so that it holds this holder and these areas.
        // Returning false still passes every event on to the RecyclerView.
        recyclerView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP && lastMotionEvent == MotionEvent.ACTION_DOWN) {
                if (deleteArea.contains(event.x, event.y)) {
                    Log.d(TAG, "delete clicked")
                    onClickDelete?.invoke(viewHolder.adapterPosition)
                } else if (pickArea.contains(event.x, event.y)) {
                    Log.d(TAG, "pick clicked")
                    onClickPick?.invoke(viewHolder.adapterPosition)
                }
            }
            lastMotionEvent = event.action
            false
        }
        drawRow(clippedDx, dY, actionState, isCurrentlyActive)
    }

    override fun getMovementFlags(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder
    ): Int {
        // Adapter position 0 gets no movement flags, so that row can never be swiped.
        if (viewHolder.adapterPosition == 0)
            return 0
        return super.getMovementFlags(recyclerView, viewHolder)
    }

    /**
     * CLEAR mode erases the rectangle's pixels on the canvas. A null canvas draws nothing.
     */
    private fun clearCanvas(c: Canvas?, left: Float, top: Float, right: Float, bottom: Float) {
        c?.drawRect(left, top, right, bottom, clearPaint)
    }
}
