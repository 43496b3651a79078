/*
 * Tests MerchantActivity for merchant b1 as its owner u1 and as the visitor u5, and tests moment
 * paging on b2. open builds the page from a merchantId extra and waits until the name shows and
 * refreshing has stopped. shown counts the rows in the list's originAdapter, and started pops the
 * next started intent. addMoments inserts approved moments straight into the server's state under
 * its lock.
 */
package com.pelranor.app.merchant

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.view.children
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import backend.Backend
import com.pelranor.app.AppTest
import com.pelranor.app.Host
import com.pelranor.app.R
import com.pelranor.app.conversation.ChatActivity
import com.pelranor.app.moments.PublishMomentActivity
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo
import kotlinx.android.synthetic.main.activity_merchant.*
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The merchant page as its owner and as a visitor use it. */
class MerchantPageTest : AppTest() {
    private fun open(id: String): MerchantActivity {
        val intent = Intent(app, MerchantActivity::class.java).putExtra("merchantId", id)
        val page = Robolectric.buildActivity(MerchantActivity::class.java, intent).setup().get()
        // Both conditions are needed: the name comes from the merchant load, and the end of
        // refreshing marks the first moment page.
        waitFor("merchant and moments") { page.nameLabel.text.isNotEmpty() && !page.refreshLayout.isRefreshing }
        return page
    }

    private val MerchantActivity.shown get() = recyclerView.originAdapter.itemCount
    /**
     * Every read takes the next started intent off the queue, and returns null when none is left.
     */
    private val MerchantActivity.started get() = shadowOf(this).nextStartedActivity

    private fun addMoments(businessId: String, n: Int) = synchronized(Host.server) {
        val moments = Host.server.state().moments
        repeat(n) {
            val d = Backend.MomentRec()
            // Ids and seq follow the map's size as it grows, so repeated calls never collide; with
            // 5 moments present, the next one is x5 with seq 1005. Dates cycle through days 1 to 9
            // via it % 9 + 1.
            d.dynamicId = "x${moments.size}"; d.businessId = businessId; d.content = "更多"
            d.createTime = "2024-06-0${it % 9 + 1} 10:00:00"; d.auditStatus = 1; d.seq = 1000L + moments.size
            moments[d.dynamicId] = d
        }
    }

    @Test
    fun ownerSeesAllMomentsPublishesAndOpensSettings() {
        signIn("13800000001")
        val page = open("b1")
        val labels = listOf(page.nameLabel, page.locationLabel, page.lightAmountLabel, page.fansAmountLabel, page.totalMomentLabel)
        // The owner sees the name, address, counts with their units, and the total of 3 moments.
        assertEquals(listOf("林记面馆", "北京市东城区东长安街1号院2号楼101", "2 lights", "2 fans", "All moments (3)"), labels.map { it.text.toString() })
        assertEquals(listOf("免费WiFi", "可停车"), page.tagsView.children.map { (it as TextView).text.toString() }.toList())
        assertEquals(3, page.shown)
        // The owner sees all three rows and has no chat entry.
        assertEquals(View.GONE, page.startTalkLabel.visibility)
        page.fab.performClick()
        assertEquals(PublishMomentActivity::class.java.name, page.started.component!!.className)
        // The settings item is visible only to the owner.
        assertTrue(page.toolbar.menu.findItem(R.id.action_settings).isVisible)
        page.toolbar.menu.performIdentifierAction(R.id.action_settings, 0)
        assertEquals(MerchantSettingsActivity::class.java.name, page.started.component!!.className)
        page.appBar.setExpanded(false, false)
        // Collapsing the app bar shows the merchant's name as the title.
        waitFor("collapsed title") { page.title == "林记面馆" }
    }

    @Test
    fun visitorFollowsDialsLocatesAndChats() {
        signIn("13800000005")
        // A tap before the merchant has loaded sends nothing.
        synchronized(Host.server) {
            // The lock keeps the merchant load unanswered while the follow button is tapped.
            Robolectric.buildActivity(MerchantActivity::class.java, Intent(app, MerchantActivity::class.java).putExtra("merchantId", "b1"))
                .setup().get().followStateView.performClick()
        }
        val page = open("b1")
        // A visitor sees 2 of b1's moments where the owner sees 3, and gets no settings item.
        assertEquals(2, page.shown)
        assertFalse(page.toolbar.menu.findItem(R.id.action_settings).isVisible)
        // u5 already follows b1, so the button offers Unfollow; each tap flips both the label and
        // the server's record.
        assertEquals("Unfollow", page.followStateView.text)
        page.followStateView.performClick()
        waitFor("unfollowed") { page.followStateView.text == "Follow" }
        assertFalse(Host.server.isFollowing("u5", "b1"))
        page.followStateView.performClick()
        waitFor("followed") { page.followStateView.text == "Unfollow" }
        assertTrue(Host.server.isFollowing("u5", "b1"))

        page.dialIcon.performClick()
        assertEquals("tel:01065550001", page.started.dataString)
        page.locationIcon.performClick()
        // With no activity able to handle the geo intent, the page toasts and starts nothing.
        assertEquals("No map app is installed", ShadowToast.getTextOfLatestToast())
        assertNull(page.started)
        val maps = ComponentName("com.example.maps", "com.example.maps.MapActivity")
        // Registering an activity with a VIEW filter for the geo scheme makes the intent
        // resolvable, and the URI then starts with b1's coordinates.
        shadowOf(app.packageManager).addActivityIfNotPresent(maps)
        shadowOf(app.packageManager).addIntentFilterForActivity(maps, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("geo")
        })
        page.locationIcon.performClick()
        assertTrue(page.started.dataString!!.startsWith("geo:39.9087,116.3975?q="))

        page.startTalkLabel.performClick()
        val chat = page.started
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        // Chat opens with the owner's user id u1.
        assertEquals("u1", (chat.getSerializableExtra("chatInfo") as ChatInfo).id)
    }

    @Test
    fun momentsPageOnScrollAndRefresh() {
        // Ten extra moments on b2 fill the first page of 10 and leave more for a second page.
        addMoments("b2", 10)
        signIn("13800000005")
        val page = open("b2")
        assertEquals(10, page.shown)
        page.recyclerView.smoothScrollToPosition(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Scrolling to the end loads page two, which adds one row for 11 in all.
        waitFor("second page") { page.shown == 11 }
        addMoments("b2", 1)
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, as a pull gesture would.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (refresh.get(page.refreshLayout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // A refresh reloads from page one: the total label reads 12 while the list holds 10 rows
        // again.
        waitFor("refreshed") { page.totalMomentLabel.text == "All moments (12)" && !page.refreshLayout.isRefreshing }
        assertEquals(10, page.shown)
    }
}
