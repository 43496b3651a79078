/*
 * Toggles the block tooltip for a tapped fan. Any tooltip already showing is dismissed first. For
 * a fan other than previousUser, it builds a tooltip anchored to the view and stores it in
 * showingTooltip.
 */
package com.pelranor.app.merchant

import android.graphics.Color
import android.view.View
import com.pelranor.app.R
import com.pelranor.app.model.User
import com.tooltip.Tooltip

internal class FansListActivityBlockLambda(
        val activity: FansListActivity
) : (View, User) -> Unit {

    override fun invoke(anchor: View, user: User) {
        activity.showingTooltip?.dismiss()

        // Example: a tap on fan A shows the tooltip and sets previousUser to A. A second tap on A
        // only dismisses it and resets previousUser to null. A third tap shows it again.
        if (user != activity.previousUser) {
            activity.previousUser = user
            Tooltip.Builder(anchor)
                    .setDismissOnClick(true)
                    .setOnClickListener(FansListActivityBlockClickListener(this, user))
                    .setBackgroundColor(Color.parseColor("#C5CED7"))
                    .setText(R.string.action_block)
                    .build()
                    .also {
                        it.show()
                        activity.showingTooltip = it
                    }
        } else {
            activity.previousUser = null
        }
    }

}
