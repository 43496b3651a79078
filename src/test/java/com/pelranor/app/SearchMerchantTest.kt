/*
 * Seeds eleven approved merchants owned by u8 whose names all contain 面馆, then drives
 * SearchMerchantActivity only through its views. Two queries are set while the server's lock is
 * held, and the first page must show 10 rows. Scrolling to the end of that page loads the rest,
 * and tapping a row starts MerchantActivity. The server's state maps are read and written only
 * inside synchronized(Host.server), and the test also holds that lock where requests must stay
 * unanswered.
 */
package com.pelranor.app

import android.widget.TextView
import androidx.appcompat.widget.SearchView
import backend.Backend
import com.pelranor.app.dashboard.ui.SearchMerchantActivity
import com.pelranor.app.merchant.MerchantActivity
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** SearchMerchantActivity searches by name page by page and opens the tapped merchant. */
class SearchMerchantTest : AppTest() {
    @Test
    fun searchPagesAndOpensMerchant() {
        signIn("13800000005")
        // The merchants map is written under the server's lock, the same lock every other test
        // takes before touching state().
        synchronized(Host.server) {
            (1..11).forEach { n ->
                Host.server.state().merchants["s$n"] = Backend.MerchantRec().apply {
                    businessId = "s$n"; userId = "u8"; name = "面馆$n"; auditStatus = 1; address = ""; detailedAddress = ""
                }
            }
        }
        val search = Robolectric.buildActivity(SearchMerchantActivity::class.java).setup().get()
        val list = search.findViewById<SwipeRecyclerView>(R.id.recyclerView)
        // An older query answered after a newer one is dropped; submitting what was typed asks nothing more.
        synchronized(Host.server) {
            // Both queries are set inside the locked block, so neither can be answered before 面馆
            // is submitted; the stale 林记 answer must not replace the 面馆 list.
            search.findViewById<SearchView>(R.id.searchView).setQuery("林记", false)
            search.findViewById<SearchView>(R.id.searchView).setQuery("面馆", true)
        }
        waitFor("first page") { list.adapter!!.itemCount == 10 }
        // settleNetwork lets any answer still in flight arrive, including one for 林记; the count
        // must still be 10 afterwards.
        settleNetwork()
        waitFor { true }
        assertEquals(10, list.adapter!!.itemCount)
        list.smoothScrollToPosition(9)
        // Page two brings the total to 12: the eleven seeded merchants plus b1, whose name 林记面馆
        // also contains 面馆.
        waitFor("second page") { list.adapter!!.itemCount == 12 }
        list.scrollToPosition(0)
        waitFor { true }
        // A view holder exists only for a laid-out row, so the empty waitFor after
        // scrollToPosition(0) gives the list a pass to lay out row 0.
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("林记面馆", row.findViewById<TextView>(R.id.titleLabel).text)
        row.performClick()
        val next = shadowOf(search).nextStartedActivity
        assertEquals(MerchantActivity::class.java.name, next.component!!.className)
        assertEquals("b1", next.getStringExtra("merchantId"))
    }
}
