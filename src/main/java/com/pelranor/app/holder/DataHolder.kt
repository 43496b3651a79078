/*
 * Builds KProgressHUD dialogs as extension functions on Activity and Fragment: an indeterminate
 * spinner labelled please-wait by default, and a check-mark success dialog labelled
 * publish-success by default. Each returns the HUD so the caller can dismiss it later.
 */
package com.pelranor.app.holder

import android.app.Activity
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.pelranor.app.App
import com.pelranor.app.R
import com.kaopiz.kprogresshud.KProgressHUD
import retrofit2.Call

/**
 * Has no members; shared state is the top-level code below.
 */
object DataHolder {

}

/**
 * App-wide list; FeedbackActivity declares its own private calls, which takes precedence inside
 * that class.
 */
val calls = mutableListOf<Call<*>>()

/**
 * With showing = false the HUD is built but not shown, so the caller decides when to call show().
 */
fun Activity.showSpinIndicator(text : String? = App.self.getString(R.string.please_wait), showing : Boolean = true, cancellable : Boolean = true): KProgressHUD {
    val hud = KProgressHUD.create(this)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setSize(160, 160)
            .setLabel(text)
            .setCancellable(cancellable)
    if (showing)
        hud.show()
    return hud
}

fun Activity.showSuccessIndicator(text : String = App.self.getString(R.string.publish_success)): KProgressHUD {
    // Uses a check image instead of a spinner style and is shown at once.
    return KProgressHUD.create(this).setCustomView(ImageView(this).also { it.setImageResource(R.drawable.ic_check_white_56dp) }).setSize(160, 120)
            .setLabel(text).show()
}

/**
 * Unlike the Activity version, this one never sets cancellable and names its flag show.
 */
fun Fragment.showSpinIndicator(text : String? = App.self.getString(R.string.please_wait), show : Boolean = true): KProgressHUD {
    val hud = KProgressHUD.create(this.context)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setSize(160, 160)
            .setLabel(text)
    if (show)
        hud.show()
    return hud
}

fun Fragment.showSuccessIndicator(text : String = App.self.getString(R.string.publish_success)): KProgressHUD {
    return KProgressHUD.create(this.context).setCustomView(ImageView(this.context).also { it.setImageResource(R.drawable.ic_check_white_56dp) }).setSize(160, 120)
            .setLabel(text).show()
}
