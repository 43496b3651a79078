package com.pelranor.app.dashboard

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import com.amap.api.location.AMapLocationClient
import com.pelranor.app.Config
import com.pelranor.app.R
import com.pelranor.app.authenticate.LoginActivity
import com.pelranor.app.dashboard.ui.follow.FollowFragment
import com.pelranor.app.dashboard.ui.home.HomeFragment
import com.pelranor.app.dashboard.ui.mine.MineFragment
import com.pelranor.app.dashboard.ui.notifications.NotificationsFragment
import com.pelranor.app.model.User

import kotlinx.android.synthetic.main.activity_main.*

/**
 * The launcher: bottom navigation over the home, follow, notifications and mine tabs.
 */
class MainActivity : AppCompatActivity() {

    private val tabs = listOf(
        R.id.navigation_home,
        R.id.navigation_follow,
        R.id.navigation_notifications,
        R.id.navigation_mine
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Signed out, the login wall comes before any tab sends a request; signing in there
        // ("restart") opens a new MainActivity.
        if (User.notLogin) {
            startActivity(Intent(this, LoginActivity::class.java).apply {
                putExtra("restart", true)
            })
            finish()
            return
        }
        setContentView(R.layout.activity_main)

        navView.setOnItemSelectedListener { item ->
            showTab(item.itemId)
            true
        }
        // After a recreation the fragment manager brings the tabs back as they were.
        if (savedInstanceState == null) {
            showTab(R.id.navigation_home)
        }
    }

    /**
     * A tab's fragment is added once and then only shown or hidden, so it keeps its state;
     * NotificationsFragment reloads in onHiddenChanged.
     */
    private fun showTab(itemId: Int) {
        val fragment = supportFragmentManager.findFragmentByTag(itemId.toString())
        supportFragmentManager.beginTransaction().apply {
            tabs.mapNotNull { supportFragmentManager.findFragmentByTag(it.toString()) }
                .filter { it != fragment }
                .forEach { hide(it) }
            if (fragment == null) {
                add(R.id.navHostContainer, newTab(itemId), itemId.toString())
            } else {
                show(fragment)
            }
        }.commit()
    }

    private fun newTab(itemId: Int): Fragment = when (itemId) {
        R.id.navigation_follow -> FollowFragment()
        R.id.navigation_notifications -> NotificationsFragment()
        R.id.navigation_mine -> MineFragment()
        else -> HomeFragment().apply {
            // The feed is for where the device was last located; 0.0 without a fix.
            val fix = AMapLocationClient(this@MainActivity).lastKnownLocation
            arguments = bundleOf(Config.kLatitude to (fix?.latitude ?: 0.0), Config.kLongitude to (fix?.longitude ?: 0.0))
        }
    }
}
