/*
 * Lets the user choose a location either by panning a map or by typing a keyword, then lists the
 * nearby or matching points of interest and returns the chosen one to the caller. When a pan ends,
 * a reverse-geocode request starts, and its callback fills pois, address and selectedItem. Typing
 * two or more characters starts a POI search that fills the same fields instead. While that search
 * is pending, the searching flag stops pans from starting reverse geocoding. AddressAdapter
 * renders pois with a checkmark on selectedItem, and each done path puts selectedItem and a text
 * address into the result Intent before finishing.
 */
package com.pelranor.app.merchant

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.maps.AMap
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.pelranor.app.R
import kotlinx.android.synthetic.main.activity_pick_on_map.*

private const val TAG = "PickOnMapActivity"

/**
 * Pick up the address on map
 */
class PickOnMapActivity : AppCompatActivity() {
    /**
     * Created in onCreate before the listeners that use it are registered, so using it earlier
     * would throw.
     */
    private lateinit var geocodeSearch: GeocodeSearch
    private lateinit var aMap: AMap
    /**
     * True from the moment a keyword search is sent until its callback runs; while it is true,
     * onCameraChangeFinish skips reverse geocoding so a pan cannot replace the keyword results.
     */
    var searching = false
    /**
     * The row shown with a checkmark and returned on done; while it is null, both done paths show
     * a toast instead of finishing.
     */
    var selectedItem: PoiItem? = null
    /**
     * Backing list of AddressAdapter; each search callback replaces it wholesale and then notifies
     * the adapter.
     */
    var pois: List<PoiItem> = emptyList()
    // Prefix shown before every row title: province, city and district after reverse geocoding, or
    // none after a keyword search, whose POIs need not share a region.
    var address: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pick_on_map)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }
        // MapView needs the activity lifecycle forwarded; this call pairs with the onResume,
        // onPause, onDestroy and onSaveInstanceState overrides below.
        mapView.onCreate(savedInstanceState)
        geocodeSearch = GeocodeSearch(this)
        geocodeSearch.setOnGeocodeSearchListener(object : GeocodeSearch.OnGeocodeSearchListener {
            override fun onRegeocodeSearched(result: RegeocodeResult?, rCode: Int) {
                if (result != null) {
                    val addr = result.regeocodeAddress
                    if (addr != null) {
                        // Joined with no separator, so the region becomes one string that each row
                        // title is appended to.
                        address = addr.province + addr.city + addr.district
                        // Defaults the selection to the first POI, or to null when the result has
                        // none, so an empty result clears the selection.
                        selectedItem = addr.pois.firstOrNull()
                        pois = addr.pois
                        recycleView.adapter?.notifyDataSetChanged()
                    }
                }

            }

            override fun onGeocodeSearched(result: GeocodeResult?, rCode: Int) {

            }

        })
        aMap = mapView.map
        // location source
        var locationStyle = MyLocationStyle()
        // 1000 * 60 * 5 = 300000 ms, which is five minutes.
        locationStyle.interval(1000 * 60 * 5)
        locationStyle.showMyLocation(true)
        aMap.setMyLocationStyle(locationStyle)
        aMap.isMyLocationEnabled = true
        // Starts at the initial camera centre and is moved by onCameraChange, so it stays on the
        // point that will be reverse geocoded.
        val marker = aMap.addMarker(
            MarkerOptions()
                .draggable(false)
                .position(aMap.cameraPosition.target)
                .setGps(false)
        )
        aMap.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
            override fun onCameraChangeFinish(position: CameraPosition?) {
                if (searching) return
                if (position != null) {
                    // Asks for POIs within radius 200 of the final camera centre; the answer
                    // arrives in onRegeocodeSearched above.
                    geocodeSearch.getFromLocationAsyn(
                        RegeocodeQuery(
                            LatLonPoint(
                                position.target.latitude,
                                position.target.longitude
                            ), 200f, "autonavi"
                        )
                    )
                }
            }

            override fun onCameraChange(position: CameraPosition?) {
                // Runs on every frame of a pan, which keeps the marker pinned to the screen
                // centre.
                marker.position = position?.target
            }

        })
        queryField.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Needs at least two characters; shorter or cleared text starts no search and
                // leaves the current list as it is.
                if ((s?.length ?: 0) > 1) {
                    searching = true
                    // The empty second argument leaves the city unset, so results are not limited
                    // to the shown region; the !! holds because the length check passed.
                    val query = PoiSearch.Query(s!!.toString(), "")

                    val poiSearch = PoiSearch(this@PickOnMapActivity, query)

                    poiSearch.setOnPoiSearchListener(object : PoiSearch.OnPoiSearchListener {
                        override fun onPoiItemSearched(result: PoiItem?, rCode: Int) {

                        }

                        override fun onPoiSearched(result: PoiResult?, rCode: Int) {
                            // Cleared on every callback, even one with a null result, so panning
                            // resumes reverse geocoding.
                            searching = false
                            if (result != null) {
                                val firstPoi = result.pois.firstOrNull()
                                // The prefix is blanked and the selection moved only when a POI
                                // exists; with an empty result the old selection and prefix stay
                                // while the list is emptied.
                                if (firstPoi != null) {
                                    address = ""
                                    selectedItem = firstPoi
                                }
                                pois = result.pois
                                recycleView.adapter?.notifyDataSetChanged()
                            }
                        }
                    })
                    poiSearch.searchPOIAsyn()
                }
            }

        })
        recycleView.adapter = AddressAdapter()
        // The permission is requested only when it is missing; the answer comes back in
        // onRequestPermissionsResult under request code 34.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                34
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Must match the code passed to requestPermissions in onCreate.
        if (requestCode == 34) {
            // Applies the same location style again once coarse location is granted.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                var locationStyle = MyLocationStyle()
                locationStyle.interval(1000 * 60 * 5)
                locationStyle.showMyLocation(true)
                aMap.setMyLocationStyle(locationStyle)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_select_address, menu)
        // The first menu item's action view gets its own click handler, and the address it returns
        // is the region prefix followed by the POI title.
        menu?.getItem(0)?.actionView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (selectedItem != null) {
                    setResult(RESULT_OK, Intent().apply {
                        putExtra(LATLNG, selectedItem)
                        putExtra(ADDRESS, address + selectedItem!!.title)
                    })
                    finish()
                } else {
                    Toast.makeText(this@PickOnMapActivity, R.string.miss_selected_location, Toast.LENGTH_SHORT)
                        .show()
                }
            }

        })
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Here the returned address is the POI title alone, without the region prefix.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_done -> {
            if (selectedItem != null) {
                setResult(RESULT_OK, Intent().apply {
                    putExtra(LATLNG, selectedItem!!)
                    putExtra(ADDRESS, selectedItem!!.title)
                })
                finish()
            } else {
                Toast.makeText(this, R.string.miss_selected_location, Toast.LENGTH_SHORT).show()
            }
            true
        }
        // The Up arrow closes the screen without setting a result.
        android.R.id.home -> {
            finish()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }


    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Map state is written into outState before super saves the rest.
        mapView.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    companion object {
        const val LATLNG = "latlng"
        const val ADDRESS = "address"
    }

    /**
     * Inner class, so it reads pois, selectedItem and address straight from the activity on every
     * bind.
     */
    inner class AddressAdapter : RecyclerView.Adapter<AddressAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(layoutInflater.inflate(R.layout.item_select_location, parent, false))

        override fun getItemCount(): Int = pois.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bindData(pois[position])
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val textView = itemView as TextView
            lateinit var poi: PoiItem

            init {
                textView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Looks up the old selection before reassigning it. For example, with row
                        // 2 checked, tapping row 5 gives index 2 and indexNow 5, and both rows
                        // rebind so the check moves. index is -1 when no listed row was selected,
                        // and that notify is then skipped.
                        val index = pois.indexOf(selectedItem)
                        selectedItem = poi
                        val indexNow = pois.indexOf(poi)
                        if (index > -1) {
                            notifyItemChanged(index)
                        }
                        notifyItemChanged(indexNow)
                    }
                })
            }

            fun bindData(data: PoiItem) {
                poi = data
                // After a reverse geocode each row reads region then POI name; after a keyword
                // search that found POIs, the prefix is blank.
                textView.text = "$address${data.title}"
                // Kotlin == calls equals, so a POI equal to the selection is checked even if it is
                // a different instance.
                if (selectedItem == data) {
                    textView.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.ic_check_gray_24dp,
                        0
                    )
                } else {
                    // Clearing is needed because a recycled holder may still show the checkmark
                    // from an earlier row.
                    textView.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        0,
                        0
                    )
                }
            }

        }
    }
}
