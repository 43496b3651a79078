/*
 * Signs in as the owner of merchant b1 and opens MainActivity on the Mine tab. It checks
 * MineFragment's name, avatar, description and counts, and that both merchant views are shown.
 * Each entry view is clicked in turn and must start its screen, with the merchant entry passing
 * b1. Then the server's user and merchant records are changed and the activity is paused and
 * resumed, so the fragment reads them again. The results are a new nickname, hidden merchant views
 * after audit status 0, and zero counts once the merchant is removed.
 */
package com.pelranor.app

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pelranor.app.dashboard.MainActivity
import com.pelranor.app.dashboard.ui.mine.MineFragment
import com.pelranor.app.feedback.FeedbackActivity
import com.pelranor.app.merchant.FansListActivity
import com.pelranor.app.merchant.FollowListActivity
import com.pelranor.app.merchant.MerchantActivity
import com.pelranor.app.moments.MineMomentActivity
import com.pelranor.app.settings.SettingsActivity
import com.pelranor.app.user.EditUserInfoActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The Mine tab shows the profile and counts, opens each entry and re-reads the user on resume. */
class MineProfileTest : AppTest() {
    @Test
    fun profileEntriesAndRefresh() {
        signIn("13800000001")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = main.get()
        a.findViewById<BottomNavigationView>(R.id.navView).selectedItemId = R.id.navigation_mine
        shadowOf(Looper.getMainLooper()).idle()
        // The fragment is found by type because the tab switch leaves exactly one MineFragment in
        // the manager.
        val v = a.supportFragmentManager.fragments.filterIsInstance<MineFragment>().single().requireView()
        fun text(id: Int) = v.findViewById<TextView>(id).text.toString()
        fun shown(id: Int) = v.findViewById<View>(id).visibility == View.VISIBLE
        val counts = listOf(R.id.descLabel, R.id.scoreLabel, R.id.fansLabel, R.id.likeMerchantLabel)
        waitFor("profile") { text(R.id.nameLabel) == "小林" }
        waitFor("avatar") { v.findViewById<ImageView>(R.id.avatarView).drawable is BitmapDrawable }
        // The values are, in order, descLabel, scoreLabel, fansLabel and likeMerchantLabel.
        assertEquals(listOf("林记面馆老板", "2", "2", "0"), counts.map(::text))
        assertEquals(listOf(true, true), listOf(shown(R.id.merchantInfoView), shown(R.id.enterMerchantView)))
        mapOf(R.id.editButton to EditUserInfoActivity::class, R.id.mineActivityLabel to MineMomentActivity::class,
            R.id.settingsLabel to SettingsActivity::class, R.id.followView to FollowListActivity::class,
            R.id.fansView to FansListActivity::class, R.id.userFeedbackLabel to FeedbackActivity::class,
            R.id.enterMerchantView to MerchantActivity::class).forEach { (id, screen) ->
            v.findViewById<View>(id).performClick()
            val started = shadowOf(a).nextStartedActivity
            assertEquals(screen.java.name, started.component!!.className)
            // The merchant entry must open the user's own merchant, b1.
            if (screen == MerchantActivity::class) assertEquals("b1", started.getStringExtra("merchantId"))
        }

        // The cached name passed the wait above; the first resume's own read must land before the change.
        settleNetwork()
        shadowOf(Looper.getMainLooper()).idle()
        synchronized(Host.server) { Host.server.state().users["u1"]!!.nickName = "林老板" }
        // Audit status 0 on b1 should hide merchantInfoView and enterMerchantView after the next
        // read.
        Host.server.audit("b1", 0)
        main.pause().resume()
        waitFor("refreshed name") { text(R.id.nameLabel) == "林老板" }
        assertEquals(listOf(false, false), listOf(shown(R.id.merchantInfoView), shown(R.id.enterMerchantView)))

        // With b1 removed, the next read yields a fan count of 0 and a score of 0.
        synchronized(Host.server) { Host.server.state().merchants.remove("b1") }
        main.pause().resume()
        waitFor("no merchant") { text(R.id.fansLabel) == "0" }
        assertEquals("0", text(R.id.scoreLabel))
    }
}
