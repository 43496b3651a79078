/*
 * Invoked with a fan; it opens a ConfirmDialog with the remove-fan message and confirm label, and
 * hands the answer to FansListActivityRemoveConfirmLambda bound to that fan.
 */
package com.pelranor.app.merchant

import com.pelranor.app.R
import com.pelranor.app.dialog.ConfirmDialog
import com.pelranor.app.model.User

internal class FansListActivityRemoveLambda(
        val activity: FansListActivity
) : (User) -> Unit {

    override fun invoke(user: User) {
        ConfirmDialog(activity,
                activity.getString(R.string.dialog_msg_remove_fan),
                activity.getString(R.string.action_sure),
                FansListActivityRemoveConfirmLambda(this, user)
        ).show()
    }

}
