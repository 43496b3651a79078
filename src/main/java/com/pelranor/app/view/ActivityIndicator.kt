package com.pelranor.app.view

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import java.lang.ref.WeakReference

/**
 * root.parent must be a ViewGroup, or root must be one when it has no parent; otherwise the cast
 * throws.
 */
class ActivityIndicator(root: View) : FrameLayout(root.context) {

    init {
        // Stretch the host container and overlay a centered spinner on it
        with(root.parent as ViewGroup? ?: root as ViewGroup) {
            with(layoutParams) {
                this?.apply {
                    // -1 is MATCH_PARENT; nothing is resized when the container has no layout
                    // params.
                    width = -1
                    height = -1
                }
            }?.also { this.layoutParams = it }
            this@ActivityIndicator.addView(ProgressBar(this.context).apply {
                layoutParams = LayoutParams(-2, -2, Gravity.CENTER)
            })
            addView(this@ActivityIndicator)
        }
        // Only the latest indicator is tracked, so remove() detaches only the most recently
        // created one.
        self = WeakReference(this@ActivityIndicator)
    }

    companion object {
        var self: WeakReference<ActivityIndicator>? = null

        /**
         * Clears the reference after removal, so a second call does nothing.
         */
        fun remove() {
            self?.run {
                get()?.apply {
                    (parent as ViewGroup).removeView(self!!.get()!!)
                    self = null
                }
            }
        }
    }
}
