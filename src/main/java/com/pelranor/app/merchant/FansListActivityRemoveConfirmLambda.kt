/*
 * Receives the answer from the remove-fan dialog. On true it shows a spinner and calls removeFans
 * with the fan's id. On success it drops the fan from dataList and notifies the adapter of the
 * removed position, and on failure it toasts the message. On false nothing happens.
 */
package com.pelranor.app.merchant

import android.widget.Toast
import com.pelranor.app.holder.calls
import com.pelranor.app.holder.showSpinIndicator
import com.pelranor.app.model.User

internal class FansListActivityRemoveConfirmLambda(
        private val outer: FansListActivityRemoveLambda,
        private val user: User
) : (Boolean) -> Unit {

    override fun invoke(selection: Boolean) {
        if (selection) {
            val hud = outer.activity.showSpinIndicator(null, false).setGraceTime(600).show()
            calls += User.self!!.removeFans(user.userId) { success, _, message ->
                hud.dismiss()
                if (success) {
                    val pos = outer.activity.dataList.indexOf(user)
                    outer.activity.dataList.removeAt(pos)
                    outer.activity.adapter.notifyItemRemoved(pos)
                } else {
                    Toast.makeText(outer.activity, message, Toast.LENGTH_SHORT).show()
                }
                // Once the response has been handled, calls is emptied.
                calls.clear()
            }
        }
    }

}
