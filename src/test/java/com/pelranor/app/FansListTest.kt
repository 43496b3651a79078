/*
 * Drives FansListActivity for the merchant b1 and waits until both fan rows, u5 and u6, are bound.
 * It then uses the first row's more button and the remove button. The more button's popup is shown
 * and dismissed in turn, and clicking its content blocks that fan. Removal only happens after the
 * dialog's positive label is clicked. Each action is checked both in dataList and against
 * Host.server's block and follow records.
 */
package com.pelranor.app

import android.os.Looper
import android.view.View
import android.widget.PopupWindow
import androidx.recyclerview.widget.RecyclerView
import com.pelranor.app.merchant.FansListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** A merchant's fans list; the tooltip blocks a fan, remove asks first; both drop the row. */
class FansListTest : AppTest() {
    @Test
    fun blockAndRemoveFans() {
        signIn("13800000001")
        val a = Robolectric.buildActivity(FansListActivity::class.java).setup().get()
        val rows = a.findViewById<RecyclerView>(R.id.recyclerView).layoutManager!!
        // Waiting for position 1 rather than 0 means both rows are laid out, so dataList is
        // complete before it is compared.
        waitFor("fans") { rows.findViewByPosition(1) != null }
        assertEquals(listOf("u5", "u6"), a.dataList.map { it.userId })
        val more = rows.findViewByPosition(0)!!.findViewById<View>(R.id.moreButton)
        fun tip(): PopupWindow = shadowOf(app).latestPopupWindow
        more.performClick()
        val first = tip()
        assertTrue(first.isShowing)
        // A second click on the same button dismisses the popup that is showing. The third click
        // opens a new one, which tip() fetches again before its content is clicked.
        more.performClick()
        assertFalse(first.isShowing)
        more.performClick()
        tip().contentView.performClick()
        waitFor("blocked") { a.dataList.size == 1 }
        assertTrue(Host.server.isBlocked("b1", "u5"))
        assertFalse(Host.server.isFollowing("u5", "b1"))

        // Idles the main looper for a second of virtual time so that the list has settled to one
        // row before row 0, now u6, is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        rows.findViewByPosition(0)!!.findViewById<View>(R.id.removeButton).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.positiveLabel).performClick()
        waitFor("removed") { a.dataList.isEmpty() }
        assertFalse(Host.server.isFollowing("u6", "b1"))
    }
}
