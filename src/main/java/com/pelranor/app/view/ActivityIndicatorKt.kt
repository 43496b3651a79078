@file:JvmName("ActivityIndicatorKt")

package com.pelranor.app.view

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
import com.pelranor.app.dialog.IndicatorDialog
import java.lang.ref.WeakReference

/**
 * One shared slot: each show replaces it, so hideIndicator dismisses only the most recent dialog.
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
    // Throws if the fragment is not attached to a context.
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
