/*
 * Tests drive city selection end to end. openCities signs in, grants the home permissions, opens
 * MainActivity, waits for the map's first marker, taps the city label and builds
 * ChangeCityActivity from the intent MainActivity started for a result. returnToHome hands that
 * activity's result back to MainActivity and waits for a marker of merchant b5, which shows the
 * map followed the choice. Two tests choose a city, one from the indexed list and one from the
 * hot-city grid. The third binds every row by hand to check the grouping, whatever is on screen.
 */
package com.pelranor.app

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.amap.api.maps.MapView
import com.camnter.easyrecyclerviewsidebar.EasyRecyclerViewSidebar
import com.google.android.flexbox.FlexboxLayout
import com.pelranor.app.dashboard.MainActivity
import com.pelranor.app.dashboard.ui.city.ChangeCityActivity
import com.pelranor.app.dashboard.ui.city.CityAdapter
import com.pelranor.app.dashboard.ui.home.HomeFragment
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** ChangeCityActivity opened from the home city label, and the map following the choice. */
class ChangeCityTest : AppTest() {
    /**
     * These fields are set by openCities, so every test must call it first.
     */
    private lateinit var main: MainActivity
    private lateinit var home: HomeFragment
    private lateinit var request: Intent
    private lateinit var cities: ChangeCityActivity
    /**
     * These are getters, so each read queries the current views again.
     */
    private val list get() = cities.findViewById<SwipeRecyclerView>(R.id.recyclerView)
    private val map get() = home.requireView().findViewById<MapView>(R.id.mapView).map
    private val label get() = home.requireView().findViewById<TextView>(R.id.cityLabel).text.toString()

    private fun openCities() {
        signIn("13800000005")
        shadowOf(app).grantPermissions(*homePermissions)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home = main.supportFragmentManager.findFragmentByTag(R.id.navigation_home.toString()) as HomeFragment
        // A single marker means the home map has loaded before the label is tapped.
        waitFor("b1 marker") { map.mapScreenMarkers.size == 1 }
        home.requireView().findViewById<View>(R.id.cityLabel).performClick()
        request = shadowOf(main).nextStartedActivityForResult.intent
        cities = Robolectric.buildActivity(ChangeCityActivity::class.java, request).setup().get()
        // The wrapper adapter counts 19 items, one more than the 18 rows of originAdapter checked
        // in the grouping test (10 cities and 8 letter headers).
        waitFor("all cities") { list.adapter!!.itemCount == 19 }
    }

    private fun returnToHome() {
        // The tap must have set RESULT_OK before MainActivity receives the result.
        assertEquals(Activity.RESULT_OK, shadowOf(cities).resultCode)
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(cities).resultIntent)
        // Marker b5 appearing shows that home reloaded its merchants around the new city.
        waitFor("b5 marker") { map.mapScreenMarkers.any { it.snippet == "b5" } }
    }

    @Test
    fun chosenCityMovesTheMap() {
        openCities()
        val lm = list.layoutManager as LinearLayoutManager
        // Collects the texts of the visible rows, and a row that is not a TextView maps to the
        // string "null".
        val shown = { (lm.findFirstVisibleItemPosition()..lm.findLastVisibleItemPosition()).map { (lm.findViewByPosition(it) as? TextView)?.text.toString() } }
        // S is off screen at first, so any later view of it comes from the sidebar touch.
        assertFalse("S" in shown())
        val side = cities.findViewById<EasyRecyclerViewSidebar>(R.id.sideBar)
        // 6.5/9 of the sidebar's height is the middle of the seventh of nine equal bands, and the
        // test expects that band to scroll the list to S.
        side.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5f, side.height * 6.5f / 9, 0))
        // Idles the main looper once so the scroll and layout settle.
        waitFor { true }
        // Adapter position of the S header: the first visible position plus the header's offset
        // among the visible rows.
        val s = lm.findFirstVisibleItemPosition() + shown().indexOf("S")
        // s + 1 is the first city under the S header.
        list.scrollToPosition(s + 1)
        waitFor { true }
        list.findViewHolderForAdapterPosition(s + 1)!!.itemView.performClick()
        val result = shadowOf(cities).resultIntent
        // A list row returns its name and its own coordinates in the result.
        assertEquals("上海 31.23 121.473", "${result.getStringExtra("city")} ${result.getDoubleExtra("latitude", 0.0)} ${result.getDoubleExtra("longitude", 0.0)}")
        returnToHome()
        // The label shows the list name as returned, and the camera centres on the passed latitude
        // exactly (delta 0).
        assertEquals("上海", label)
        assertEquals(31.23, map.cameraPosition.target.latitude, 0.0)
    }

    @Test
    fun hotCityIsGeocodedByName() {
        openCities()
        val hot = cities.findViewById<FlexboxLayout>(R.id.container)
        assertEquals(listOf("北京", "上海", "广州", "深圳"), (0 until hot.childCount).map { (hot.getChildAt(it) as TextView).text })
        hot.getChildAt(1).performClick()
        // A hot-city tap returns the name only, with no coordinates, so home has to geocode it.
        assertEquals(false, shadowOf(cities).resultIntent.hasExtra("latitude"))
        returnToHome()
        // The label shows the geocoder's name, which differs from the tapped text, and the camera
        // uses the geocoded latitude.
        assertEquals("上海市", label)
        assertEquals(31.230416, map.cameraPosition.target.latitude, 0.0)
    }

    @Test
    fun citiesGroupUnderUpperCaseInitials() {
        openCities()
        // Creates and binds a holder for every position directly, so rows off screen are checked
        // too.
        val adapter = list.originAdapter as CityAdapter
        val rows = (0 until adapter.itemCount).map { i ->
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(i))
            adapter.bindViewHolder(holder, i)
            (holder.itemView as TextView).text.toString().let { if (holder is CityAdapter.StickHeaderViewHolder) "[$it]" else it }
        }
        assertEquals("[B] 北京 [C] 成都 重庆 [G] 广州 [H] 杭州 [N] 南京 [S] 上海 深圳 [W] 武汉 [X] 西安", rows.joinToString(" "))
    }
}
