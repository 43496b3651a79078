/*
 * Exercises HomeFragment inside MainActivity. openHome signs in, can grant homePermissions, builds
 * the activity and finds the fragment by its navigation tag. map reads the AMap from the
 * fragment's MapView. The device fix and its error code are set through the amap.* system
 * properties, which dropFix clears after each test. The tests check which merchant markers the
 * camera area and the chosen tag give, the marker background picked from a merchant's light count,
 * the rounding of the target the fragment keeps, failed fixes and late answers, and the toast
 * after permissions are denied.
 */
package com.pelranor.app

import android.Manifest.permission.*
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.pelranor.app.dashboard.MainActivity
import com.pelranor.app.dashboard.ui.home.HomeFragment
import com.pelranor.app.merchant.MerchantActivity
import com.pelranor.app.view.MerchantTypeView
import backend.Backend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** What HomeFragment asks for before it locates the device. */
internal val homePermissions = arrayOf(ACCESS_COARSE_LOCATION, WRITE_EXTERNAL_STORAGE, ACCESS_NETWORK_STATE, ACCESS_WIFI_STATE, READ_PHONE_STATE)

/** The nearby-merchant map of HomeFragment against the backend and AMap stand-ins. */
class HomeMapTest : AppTest() {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var main: MainActivity
    private lateinit var home: HomeFragment
    // This is a getter, so every use reads the map of the fragment's current view, and home must
    // have a view when it is read.
    private val map: AMap get() = home.requireView().findViewById<MapView>(R.id.mapView).map

    private fun openHome(grant: Boolean = true) {
        signIn("13800000005")
        if (grant) shadowOf(app).grantPermissions(*homePermissions)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        main = controller.get()
        home = main.supportFragmentManager.findFragmentByTag(R.id.navigation_home.toString()) as HomeFragment
    }

    // Markers are compared by snippet, which holds the merchant id that a marker click passes on.
    // Sorting makes the comparison independent of the order in which markers are added.
    private fun markers() = map.mapScreenMarkers.map { it.snippet }.sorted()

    // The Robolectric shadow's description of the icon bitmap names the drawable it came from, so
    // callers look for "drawable/<name>" inside it.
    private fun background(m: Marker) = shadowOf(m.icon.bitmap).description

    @After
    fun dropFix() {
        System.clearProperty("amap.latitude")
        System.clearProperty("amap.longitude")
        System.clearProperty("amap.errorCode")
    }

    @Test
    fun mapShowsMerchantsAndSwitchesTag() {
        System.setProperty("amap.latitude", "39.9101")
        System.setProperty("amap.longitude", "116.4012")
        openHome()
        // At the starting zoom only b1 is in view around the fix set above. Zooming out to 11
        // brings b6 in as well.
        waitFor("b1 marker") { markers() == listOf("b1") }
        assertEquals("北京市", home.requireView().findViewById<TextView>(R.id.cityLabel).text.toString())
        // The camera is centred on the exact fix from the properties, and the city label is filled
        // in for that position.
        assertEquals("39.9101,116.4012", map.cameraPosition.target.run { "$latitude,$longitude" })
        assertEquals("style_food", map.customMapStyleId)
        map.moveCamera(CameraUpdateFactory.zoomTo(11f))
        waitFor("b6 after zoom out") { markers() == listOf("b1", "b6") }
        assertEquals(R.drawable.blue_1, map.mapScreenMarkers.first { it.snippet == "b6" }.icon.resourceId)

        val ring = home.requireView().findViewById<View>(R.id.ringView)
        val types = home.requireView().findViewById<MerchantTypeView>(R.id.merchantTypeView)
        ring.performClick()
        // Runs a second of virtual time on the main looper so that what the ring click posted has
        // run before the visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, types.visibility)
        // The tags again, as after a refresh, replace the drawn items; tags given before layout are drawn at size.
        val tags = types.tagList
        types.tagList = tags
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Giving the same list again rebuilds the items: one child for each tag, plus one more
        // child.
        assertEquals(tags!!.size + 1, types.childCount)
        val early = MerchantTypeView(main).apply { tagList = tags }
        main.findViewById<ViewGroup>(android.R.id.content).addView(early, 700, 700)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // This view gets its tags before it is attached, and once it is laid out at 700 by 700 the
        // item with id 1 is 200 pixels wide.
        assertEquals(200, early.findViewById<View>(1).width)
        // The child with id 3 is a tag item. Choosing it switches the map style to style_shop and
        // reloads the markers for that tag, leaving only b2, drawn on red_4.
        types.findViewById<View>(3).performClick()
        assertEquals("style_shop", map.customMapStyleId)
        waitFor("b2 marker") { markers() == listOf("b2") }
        assertTrue(background(map.mapScreenMarkers[0]).contains("drawable/red_4"))
        ring.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.INVISIBLE, types.visibility)

        // Clicking the marker starts MerchantActivity, with the marker's merchant id as the
        // merchantId extra.
        map.performMarkerClick(map.mapScreenMarkers[0])
        val next = shadowOf(main).nextStartedActivity
        assertEquals(MerchantActivity::class.java.name, next.component!!.className)
        assertEquals("b2", next.getStringExtra("merchantId"))
    }

    @Test
    fun markerBackgroundFollowsLightThresholds() {
        // Adds five merchants at one spot in the default view, each with one moment lit by 0, 1,
        // 3, 5 or 10 users. Together with the seeded b1 they give 6 markers.
        synchronized(Host.server) {
            val s = Host.server.state()
            listOf(0, 1, 3, 5, 10).forEach { n ->
                s.merchants["L$n"] = Backend.MerchantRec().apply {
                    businessId = "L$n"; userId = "u1"; name = "L$n"; latitude = 39.9087; longitude = 116.3975
                    auditStatus = 1; businessTagIds = mutableListOf("A49C6E1FC6BD45F0A09F269C03FD6DDC")
                }
                s.moments["dL$n"] = Backend.MomentRec().apply {
                    dynamicId = "dL$n"; businessId = "L$n"; content = ""; createTime = "2024-05-01 12:00:00"
                    auditStatus = 1; lights = (1..n).map { "x$it" }.toMutableSet()
                }
            }
        }
        openHome()
        waitFor("markers") { map.mapScreenMarkers.size == 6 }
        val bg = map.mapScreenMarkers.associate { it.snippet to background(it) }
        // Backgrounds by light count: 0 gives blue_5, 1 gives blue_4 (the same as b1), 3 gives
        // blue_3, 5 gives blue_2 and 10 gives blue_1. More lights lead to a lower number.
        listOf("L0" to "blue_5", "L1" to "blue_4", "b1" to "blue_4", "L3" to "blue_3", "L5" to "blue_2", "L10" to "blue_1")
            .forEach { (id, name) -> assertTrue(id, bg[id]!!.contains("drawable/$name")) }
    }

    @Test
    fun cameraTargetIsRoundedHalfEven() {
        openHome()
        waitFor("b1 marker") { markers() == listOf("b1") }
        // Each coordinate sits exactly halfway between two six-decimal values. Half-even rounding
        // keeps the even 0, so the fragment stores 39.94 and 116.35. Waiting for b6 first ensures
        // the move has been handled.
        map.moveCamera(CameraUpdateFactory.changeLatLng(LatLng(39.9400005, 116.3500005)))
        waitFor("b6 marker") { "b6" in markers() }
        assertEquals("39.94,116.35", home.latLng!!.run { "$latitude,$longitude" })
    }

    /** A failed fix moves nothing; answers after the view is gone are dropped, and the state still saves. */
    @Test
    fun failedFixAndLateAnswers() {
        System.setProperty("amap.errorCode", "4")
        openHome()
        waitFor("b1 marker") { markers() == listOf("b1") }
        // With the error code set the fix fails, so the camera stays at the map's starting centre
        // and markers still load there.
        assertEquals("39.908722,116.397496", map.cameraPosition.target.run { "$latitude,$longitude" })
        System.clearProperty("amap.errorCode")
        val m = map
        // The zoom and a repeated permission result each start new requests, and the fragment is
        // then detached, all while the server's lock is held. Their answers can only arrive after
        // the view is gone.
        synchronized(Host.server) {
            m.moveCamera(CameraUpdateFactory.zoomTo(11f))
            // An IntArray of zeros means PERMISSION_GRANTED for every permission, as if the user
            // had granted them all again.
            home.onRequestPermissionsResult(34, homePermissions, IntArray(homePermissions.size))
            main.supportFragmentManager.beginTransaction().detach(home).commitNow()
        }
        // Lets the pending requests finish, then runs the main looper once through waitFor before
        // the state is saved, which must complete without error.
        settleNetwork()
        waitFor { true }
        controller.saveInstanceState(Bundle())
    }

    @Test
    fun deniedPermissionToasts() {
        openHome(grant = false)
        val req = shadowOf(main).lastRequestedPermission
        // Answers the activity's real permission request with every permission denied. The markers
        // still load around the default position, and the toast must be permission_not_ready.
        main.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(req.requestedPermissions.size) { PERMISSION_DENIED })
        waitFor("b1 marker") { markers() == listOf("b1") }
        assertEquals(app.getString(R.string.permission_not_ready), ShadowToast.getTextOfLatestToast())
    }
}
