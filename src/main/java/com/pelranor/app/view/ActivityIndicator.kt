/*
 * Shows a busy spinner in one of two ways: an ActivityIndicator view laid over a container and
 * taken down by remove(), or an IndicatorDialog opened by the show functions and dismissed by
 * hideIndicator(). Each way keeps one weak reference to its latest instance.
 */
package com.pelranor.app.view

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.pelranor.app.dialog.IndicatorDialog
import java.lang.ref.WeakReference

class ActivityIndicator(root: View) : FrameLayout(root.context) {

    init {
        // Stretch the host container and overlay a centered spinner on it
        with(root.parent as ViewGroup? ?: root as ViewGroup) {
            with(layoutParams) {
                this?.apply {
                    // Nothing is resized when the container has no layout params.
                    width = MATCH_PARENT
                    height = MATCH_PARENT
                }
            }?.also { this.layoutParams = it }
            this@ActivityIndicator.addView(ProgressBar(this.context).apply {
                layoutParams = LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER)
            })
            addView(this@ActivityIndicator)
        }
        self = WeakReference(this@ActivityIndicator)
    }

    companion object {
        /**
         * Holds only the latest indicator built, so remove() takes down that one alone and then
         * clears the slot.
         */
        var self: WeakReference<ActivityIndicator>? = null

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

/**
 * Every show function below overwrites this slot, so hideIndicator() dismisses only the most
 * recent dialog.
 */
var indicatorRef: WeakReference<Dialog>? = null

fun Activity.showIndicator() {
    IndicatorDialog(this).apply {
        show()
        indicatorRef = WeakReference(this)
    }
}

fun hideIndicator() {
    indicatorRef?.get()?.dismiss()
    indicatorRef = null
}

fun Fragment.showIndicator() {
    // context!! throws unless the fragment has a context, so call this only while it is attached.
    IndicatorDialog(context!!).apply {
        show()
        indicatorRef = WeakReference(this)
    }
}

fun Dialog.showIndicator() {
    IndicatorDialog(context).apply {
        show()
        indicatorRef = WeakReference(this)
    }
}
