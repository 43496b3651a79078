/*
 * Handles a tap on the block tooltip for one fan. It shows a spinner with a grace time of 600 and
 * calls blockFans with that fan's id. On success it removes the fan from the activity's dataList
 * and notifies the adapter of that position. On failure it toasts the returned message. It reaches
 * the activity through the FansListActivityBlockLambda that created it.
 */
package com.pelranor.app.merchant

import android.widget.Toast
import com.pelranor.app.holder.calls
import com.pelranor.app.holder.showSpinIndicator
import com.pelranor.app.model.User
import com.tooltip.OnClickListener
import com.tooltip.Tooltip

internal class FansListActivityBlockClickListener(
        private val outer: FansListActivityBlockLambda,
        private val user: User
) : OnClickListener {

    override fun onClick(view: Tooltip) {
        val hud = outer.activity.showSpinIndicator(null, false).setGraceTime(600).show()
        calls += User.self!!.blockFans(user.userId) { success, _, message ->
            hud.dismiss()
            if (success) {
                // The position is looked up at callback time, so it accounts for rows removed
                // after the tooltip appeared.
                val pos = outer.activity.dataList.indexOf(user)
                outer.activity.dataList.removeAt(pos)
                outer.activity.adapter.notifyItemRemoved(pos)
            } else {
                Toast.makeText(outer.activity, message, Toast.LENGTH_SHORT).show()
            }
            calls.clear()
        }
    }

}
