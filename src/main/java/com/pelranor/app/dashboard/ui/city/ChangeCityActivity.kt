/*
 * Lets the user pick a city and hands it back to the caller through setResult with a "city" extra,
 * plus "latitude" and "longitude" when the picked item is an AllCity. The list starts from the
 * open cities in InitializeInfo. It is replaced by the full list once CommonApi.loadAllCity
 * succeeds, and the search box filters it. makeCityData rebuilds the shared cityList and
 * sectionIndexMap each time, and the adapter holds that same list, so every rebuild must be
 * followed by notifyDataSetChanged and setSections to keep the adapter and sidebar in step. A
 * header of hot-city buttons sits above the list.
 */
package com.pelranor.app.dashboard.ui.city

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager

import com.camnter.easyrecyclerviewsidebar.EasyRecyclerViewSidebar
import com.camnter.easyrecyclerviewsidebar.sections.EasyImageSection
import com.camnter.easyrecyclerviewsidebar.sections.EasySection
import com.blankj.utilcode.util.ConvertUtils
import com.google.android.flexbox.FlexboxLayout
import com.pelranor.app.R
import com.pelranor.app.holder.showSpinIndicator
import com.pelranor.app.model.AllCity
import com.pelranor.app.model.CityModel
import com.pelranor.app.model.InitializeInfo
import com.pelranor.app.model.SimpleCity
import com.pelranor.app.rest.CommonApi

import kotlinx.android.synthetic.main.activity_change_city.*

class ChangeCityActivity : AppCompatActivity() {

    // Backing list for the adapter: makeCityData clears and refills this same instance and returns
    // it, so it is also cityAdapter.data.
    private val cityList = mutableListOf<CityModel>()
    // Maps each sidebar letter to the recycler position of its section row; "热门" always points to
    // 0, the hot-city header.
    private val sectionIndexMap = mutableMapOf<String, Int>("热门" to 0)
    private lateinit var cityAdapter: CityAdapter
    // Full city list from the server, empty until loadCity succeeds; once filled, search switches
    // over to it.
    private val rawAllCity = mutableListOf<AllCity>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_city)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        cityAdapter = CityAdapter(this, makeCityData(InitializeInfo.self!!.city.openCity))

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setOnItemClickListener { _, i ->
            if (cityList[i].initials != cityList[i].cityName) {
                setResult(Activity.RESULT_OK, Intent().apply {
                    putExtra("city", cityList[i].cityName)
                    (cityList[i] as? AllCity)?.let {
                        putExtra("latitude", it.latitude)
                        putExtra("longitude", it.longitude)
                    }
                })
                finish()
            }
        }
        recyclerView.addHeaderView(makeHeaderView())

        recyclerView.adapter = cityAdapter
        sideBar.setOnTouchSectionListener(object : EasyRecyclerViewSidebar.OnTouchSectionListener {

            override fun onTouchLetterSection(index: Int, section: EasySection?) {
                // The letters come from the sectionIndexMap keys that were last passed to
                // setSections, and every rebuild resets them, so the lookup finds a position.
                recyclerView.scrollToPosition(sectionIndexMap[section!!.letter]!!)
            }

            override fun onTouchImageSection(index: Int, section: EasyImageSection?) {

            }

        })
        sideBar.setSections(sectionIndexMap.keys.toTypedArray())
        // Blank float view for the sidebar
        sideBar.floatView = View(this)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Matches the abbreviation without regard to case or the name with case, both as a
                // prefix; before the full list arrives, only open cities are searched, by
                // cityName.
                val result = if (rawAllCity.isNotEmpty()) {
                    rawAllCity.filter { city ->
                        city.abbreviation.startsWith(newText, true) || city.name.startsWith(newText)
                    }
                } else {
                    InitializeInfo.self!!.city.openCity.filter {
                        it.cityName.startsWith(newText, true)
                    }
                }
                cityAdapter.data = makeCityData(result)
                cityAdapter.notifyDataSetChanged()
                // Section letters change with the filtered result, so the sidebar is reset from
                // the rebuilt map.
                sideBar.setSections(sectionIndexMap.keys.toTypedArray())
                return false
            }

        })
        loadCity()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar up arrow acts like back; super still runs and its result is returned.
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun makeCityData(sourceList: List<CityModel>): List<CityModel> {
        var previous: CityModel? = null
        cityList.clear()
        sectionIndexMap.clear()
        sectionIndexMap["热门"] = 0
        // Sorting by initials groups each letter together, so one section row is inserted per
        // letter.
        sourceList.sortedBy { it.initials }.forEachIndexed { index, it ->
            if (it.initials != previous?.initials) {
                cityList.add(SimpleCity(it.initials, it.initials))
                // Position is the source index plus the rows already ahead of it: the hot header
                // and the earlier section rows, which together equal the map size before this
                // insert. For example, sorted [A1, A2, B1] gives A 0+1=1 and B 2+2=4, matching
                // header 0, A row 1, A1 2, A2 3, B row 4.
                sectionIndexMap[it.initials] = index + sectionIndexMap.size
            }
            cityList.add(it)
            previous = it
        }
        return cityList
    }


    @SuppressLint("SetTextI18n")
    private fun makeHeaderView(): View {
        val view = layoutInflater.inflate(R.layout.view_hot_city, recyclerView, false)
        // Posting waits until the view is laid out, so container.width has its measured value
        // instead of 0.
        view.post {
            val container = view.findViewById<FlexboxLayout>(R.id.container)
            // Three buttons per row after 48dp of margins; a 1080px container with 144px of
            // margins gives 312px each.
            val width = (container.width -  ConvertUtils.dp2px(48f)) / 3
            val height = ConvertUtils.dp2px(32f)
            InitializeInfo.self!!.city.hotCity.forEach {
                val tv = TextView(view.context)
                tv.layoutParams = FlexboxLayout.LayoutParams(width, height)
                tv.text = it.cityName
                tv.setTextColor(Color.BLACK)
                tv.gravity = Gravity.CENTER
                tv.setBackgroundResource(R.drawable.white_ripple)
                tv.setOnClickListener {
                    // Hot-city picks return only the name, without coordinates.
                    setResult(Activity.RESULT_OK, Intent().apply {
                        putExtra("city", tv.text.toString())
                    })
                    finish()
                }
                container.addView(tv)
            }
        }
        return view
    }

    private fun loadCity() {
        // The spinner cannot be cancelled and stays up until the callback dismisses it.
        val hud = this.showSpinIndicator(cancellable = false).setGraceTime(300).show()
        CommonApi.loadAllCity(InitializeInfo.self!!.city.allCity) { result, city, msg ->
            hud.dismiss()
            if (result) {
                // Appends rather than replaces; this runs once, from onCreate.
                rawAllCity.addAll(city!!)
                cityAdapter.data = makeCityData(rawAllCity)
                cityAdapter.notifyDataSetChanged()
                sideBar.setSections(sectionIndexMap.keys.toTypedArray())
            } else {
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

}
