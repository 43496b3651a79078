/*
 * Tests FollowListActivity for a user who follows two seeded merchants. open signs in, builds the
 * activity under the server's lock and waits until the second row is laid out. delete clicks a
 * row's delete button and answers the confirmation dialog. The tests cover an accepted unfollow, a
 * second page loaded when the list is scrolled to its end, and rows that stay when the dialog is
 * declined or the server refuses.
 */
package com.pelranor.app

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.pelranor.app.merchant.FollowListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The followed merchants list; delete asks, then unfollows on the server and drops the row. */
class FollowListTest : AppTest() {
    private fun open(): FollowListActivity {
        signIn("13800000005")
        // The activity is built while the server's lock is held, so the server state cannot change
        // while setup runs.
        val a = synchronized(Host.server) { Robolectric.buildActivity(FollowListActivity::class.java).setup().get() }
        waitFor("rows") { a.findViewById<RecyclerView>(R.id.recyclerView).layoutManager!!.findViewByPosition(1) != null }
        return a
    }

    private fun FollowListActivity.delete(row: Int, confirm: Boolean) {
        val item = findViewById<RecyclerView>(R.id.recyclerView).layoutManager!!.findViewByPosition(row)!!
        item.findViewById<View>(R.id.deleteButton).performClick()
        // confirm picks the dialog's positive label, and false picks its negative one, which sends
        // no unfollow.
        ShadowDialog.getLatestDialog().findViewById<View>(if (confirm) R.id.positiveLabel else R.id.negativeLabel).performClick()
    }

    @Test
    fun unfollowRemovesRow() {
        val a = open()
        val first = a.findViewById<RecyclerView>(R.id.recyclerView).layoutManager!!.findViewByPosition(0)!!
        assertEquals("林记面馆", first.findViewById<TextView>(R.id.nameLabel).text.toString())
        a.delete(0, true)
        waitFor("row removed") { a.dataList.size == 1 }
        assertEquals("梅子花店", a.dataList.single().name)
        assertFalse(Host.server.isFollowing("u5", "b1"))
    }

    @Test
    fun nextPageAtTheEnd() {
        synchronized(Host.server) {
            // Adds 15 merchants followed by u5 to the 2 seeded ones, 17 in all. The first page
            // then holds 15 rows, and 2 are left for a second page.
            for (i in 1..15) Host.server.state().merchants["m$i"] = Backend.MerchantRec().apply {
                businessId = "m$i"; userId = "u2"; name = "店$i"; fans.add("u5")
            }
        }
        val a = open()
        assertEquals(15, a.dataList.size)
        val list = a.findViewById<RecyclerView>(R.id.recyclerView)
        list.smoothScrollToPosition(list.adapter!!.itemCount - 1)
        // Gives the smooth scroll two seconds of virtual time to reach the last row, which is what
        // asks for page 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFor("page 2") { a.dataList.size == 17 }
        assertEquals("店15", a.dataList.last().name)
    }

    @Test
    fun declinedOrRefusedDeleteKeepsRow() {
        val a = open()
        a.delete(0, false)
        // With b2 gone from the server, the next confirmed delete is refused, and the test waits
        // for the refusal toast.
        synchronized(Host.server) { Host.server.state().merchants.remove("b2") }
        a.delete(1, true)
        waitFor("refusal") { ShadowToast.getTextOfLatestToast() == "商户不存在" }
        // Both rows stay, because the declined dialog sent nothing and the refused unfollow left
        // dataList as it was. b1 is still followed as well.
        assertEquals(2, a.dataList.size)
        assertTrue(Host.server.isFollowing("u5", "b1"))
    }
}
