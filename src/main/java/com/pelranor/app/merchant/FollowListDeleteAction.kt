/*
 * Asks the user to confirm unfollowing a merchant, then calls deleteFollow on the signed-in user
 * while a non-cancellable spinner is shown. On success the merchant's row is removed from the
 * activity's list and adapter; on failure the returned message is shown as a short toast. The
 * value deleteFollow returns is added to calls, and the whole collection is cleared when the
 * callback runs.
 */
package com.pelranor.app.merchant

import android.widget.Toast
import com.pelranor.app.R
import com.pelranor.app.dialog.ConfirmDialog
import com.pelranor.app.holder.calls
import com.pelranor.app.holder.showSpinIndicator
import com.pelranor.app.model.Merchant
import com.pelranor.app.model.User

class FollowListDeleteAction(private val activity: FollowListActivity) : (Merchant) -> Unit {

    override fun invoke(merchant: Merchant) {
        val msg = activity.getString(R.string.dialog_msg_cancel_follow)
        val btnTxt = activity.getString(R.string.action_sure)
        ConfirmDialog(activity, msg, btnTxt) {
            if (it) {
                val hud =
                    activity.showSpinIndicator(cancellable = false)
                        .setGraceTime(600)
                        .show()
                // The !! throws if no user is signed in; businessId picks which follow is deleted.
                User.self!!.deleteFollow(merchant.businessId) { success: Boolean, _, message: String ->
                    hud.dismiss()
                    if (success) {
                        val position =
                            activity.dataList.indexOf(merchant)
                        // The item is removed from the backing list before notifyItemRemoved, so
                        // the adapter's count matches the position it is told about.
                        activity.dataList.removeAt(position)
                        activity.adapter.notifyItemRemoved(position)
                    } else {
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                    }
                    calls.clear()
                }.also(calls::add)
            }
        }.show()
    }

}
