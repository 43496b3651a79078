/*
 * Walks user u5's follow tab, then the merchant page that a moment's avatar opens, checking
 * paging, refresh, lights, photo preview and comments along the way. addMoment, lights, idle and
 * the list helpers count, row, drag, pull, click, cell, icon and lightRes come from AppTest. The
 * ten moments added to b2 fill page one and push the rest onto page two.
 */
package com.pelranor.app.moments

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pelranor.app.AppTest
import com.pelranor.app.R
import com.pelranor.app.dashboard.MainActivity
import com.pelranor.app.merchant.MerchantActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The follow feed with light and preview, then light on the merchant page its avatar opens. */
class FollowFeedTest : AppTest() {
    @Test
    fun followFeed() {
        (1..10).forEach { addMoment("n$it", "2024-04-${10 + it} 10:00:00", "b2") }
        signIn("13800000005")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.navView).selectedItemId = R.id.navigation_follow
        idle()
        val tab = main.supportFragmentManager.findFragmentByTag(R.id.navigation_follow.toString())!!.requireView()
        val list = tab.findViewById<RecyclerView>(R.id.recyclerView)
        // Page one fills 11 rows of the list's adapter.
        waitFor("page 1") { list.count == 11 }
        assertEquals("n4", list.row(9).text(R.id.contentLabel))
        list.drag(300f, 0f)
        waitFor("page 2") { list.count == 14 }
        // Dragging loads page two to 14 rows; the last row's second child shows the no-more-data
        // text.
        assertEquals("No more data", ((list.row(13) as ViewGroup).getChildAt(1) as TextView).text)
        addMoment("n11", "2024-06-01 10:00:00", "b2")
        (tab as SwipeRefreshLayout).pull()
        // After a newer moment is added, a pull reloads from page one, so the count is back to 11
        // and n11 is at the top.
        waitFor("refresh") { list.count == 11 && list.row(0).text(R.id.contentLabel) == "n11" }
        list.row(2).click(R.id.lightLabel)
        // The light is stored on the server for d2, and the row's icon switches to light_1.
        waitFor("lit") { "u5" in lights("d2") && list.row(2).lightRes == R.drawable.light_1 }
        list.row(3).cell(1).performClick()
        // A tap on a photo cell starts a preview whose data ends in that photo's file name.
        assertTrue(shadowOf(main).nextStartedActivity.data.toString().endsWith("photo_2.png"))
        list.row(1).click(R.id.commentLabel)
        assertEquals("d3", shadowOf(main).nextStartedActivity.getStringExtra("momentId"))
        // A tap on the avatar opens the merchant page, which is then built from the started
        // intent.
        list.row(2).click(R.id.avatarView)
        val open = shadowOf(main).nextStartedActivity
        assertEquals(MerchantActivity::class.java.name, open.component!!.className)
        val page = Robolectric.buildActivity(MerchantActivity::class.java, open).setup().get()
        val moments = page.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("merchant moments") { moments.count == 3 }
        val icon = moments.row(1).icon(R.id.lightLabel)
        moments.row(1).click(R.id.lightLabel)
        waitFor("off") { "u5" !in lights("d1") }
        // Tapping the light again removes u5's light from d1, and the row gets a different icon
        // object.
        assertNotSame(icon, moments.row(1).icon(R.id.lightLabel))
    }
}
