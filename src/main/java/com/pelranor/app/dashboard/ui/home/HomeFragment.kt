/*
 * Home screen that shows nearby merchants of one merchant tag as map markers, plus a refreshable
 * list of moments fed by MomentViewModel. When the view is created it locates the user once, loads
 * the tags and sets up the camera, marker and tag-switch listeners. Each finished camera move
 * stores the rounded map centre and a radius taken from the visible region, then
 * loadNearbyMerchant fetches merchants, drops those already in merchantList and adds one marker
 * per new merchant. Tapping the city label opens a city picker whose result, or a geocode search
 * by name, recentres the map. The fragment forwards its own lifecycle calls to the MapView.
 */
package com.pelranor.app.dashboard.ui.home

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AccelerateDecelerateInterpolator
import android.animation.Animator
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.DrawableRes
import androidx.core.app.ActivityCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.CustomMapStyleOptions
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.services.geocoder.GeocodeQuery
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeResult
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.pelranor.app.Config
import com.pelranor.app.R
import com.pelranor.app.dashboard.ui.SearchMerchantActivity
import com.pelranor.app.dashboard.ui.city.ChangeCityActivity
import com.pelranor.app.holder.calls
import com.pelranor.app.holder.showSpinIndicator
import com.pelranor.app.merchant.MerchantActivity
import com.pelranor.app.model.Merchant
import com.pelranor.app.model.MerchantTag
import com.pelranor.app.view.MerchantTypeView
import com.kaopiz.kprogresshud.KProgressHUD

import kotlinx.android.synthetic.main.fragment_home.*

import java.math.BigDecimal
import java.math.RoundingMode

private const val TAG = "HomeFragment"

class HomeFragment : Fragment() {
    /**
     * Centre used by loadNearbyMerchant; it is set from a location fix or from the rounded camera
     * target after a move, and loading waits until it is non-null.
     */
    var latLng: LatLng? = null
    /**
     * The tag whose merchants and map style are shown; loadNearbyMerchant returns early until
     * loadTags has assigned it, so it is checked with isInitialized before use.
     */
    lateinit var currentType: MerchantTag
    /**
     * spin view, shows on search city name
     */
    private var spinView: KProgressHUD? = null
    /**
     * Search radius in kilometres passed to Merchant.nearbyList; it starts at 10 and is replaced
     * after each camera move by half the visible diagonal.
     */
    var range = 10F
    /**
     * Merchants that already have a marker; new results are filtered by businessId against this
     * list so a camera move never adds a second marker for the same merchant.
     */
    val merchantList = mutableListOf<Merchant>()

    /**
     * Appended with every tag list that loads successfully.
     */
    private val merchantTags = mutableListOf<MerchantTag>()

    /**
     * onPause cancels it and onResume starts it again, but only when it is non-null; onDestroy
     * sets it back to null.
     */
    private var countDownTimer: CountDownTimer? = null

    private var momentListAdapter: MomentAdapter? = null

    /**
     * Built in onViewCreated from the fragment's latitude and longitude arguments and reused for
     * every refresh and load-more of the moment list.
     */
    private lateinit var queryParam: MomentViewModel.QueryParam

    /**
     * Receives the result of searchCityLocation; it dismisses the spinner whatever the result, so
     * a failed or empty search still clears it.
     */
    private val geoSearchListener = object : GeocodeSearch.OnGeocodeSearchListener {
        override fun onGeocodeSearched(result: GeocodeResult?, rCode: Int) {
            spinView?.dismiss()
            spinView = null
            // Only the first address is used; when the search finds nothing, the camera and label
            // stay as they were.
            result?.geocodeAddressList?.firstOrNull()?.let { address ->
                val map = requireView().findViewById<MapView>(R.id.mapView).map
                // changeLatLng moves only the centre and keeps the current zoom; the move then
                // fires onCameraChangeFinish, which reloads merchants around the new centre.
                map.moveCamera(CameraUpdateFactory.changeLatLng(LatLng(address.latLonPoint.latitude, address.latLonPoint.longitude)))
                requireView().findViewById<TextView>(R.id.cityLabel).text = address.city
            }
        }

        // Reverse geocoding is never requested here, so this callback has nothing to do.
        override fun onRegeocodeSearched(result: RegeocodeResult?, rCode: Int) {
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any view exists; the answer arrives in onRequestPermissionsResult, which
        // relocates the user once all are granted.
        checkPermission()
    }

    private fun checkPermission() {
        // Only permissions not yet granted are kept, so an empty list means nothing is requested
        // and no result callback follows.
        val neededPermission = listOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.READ_PHONE_STATE,
        ).filter {
            ActivityCompat.checkSelfPermission(requireContext(), it) != PERMISSION_GRANTED
        }
        if (neededPermission.isNotEmpty()) {
            // The request code 34 must match the check in onRequestPermissionsResult.
            requestPermissions(neededPermission.toTypedArray(), 34)
        }
    }

    private fun loadTags() {
        // The callback gives a success flag, the tag list and a message; the first tag becomes the
        // selected type and sets the map style.
        val call = MerchantTag.loadAll { success, data, msg ->
            if (success && data != null) {
                currentType = data.first()
                val map = requireView().findViewById<MapView>(R.id.mapView).map
                map.setCustomMapStyle(CustomMapStyleOptions().setStyleId(currentType.mapStyleId))
                merchantTags += data

                requireView().findViewById<MerchantTypeView>(R.id.merchantTypeView).tagList = data
                // Covers the case where the location fix came before the tags: loadNearbyMerchant
                // returned early then for lack of currentType, so it runs here once the tags
                // exist. When the list is not empty, markers are already present and the camera
                // listener drives later loads.
                if (merchantList.isEmpty()) {
                    loadNearbyMerchant()
                }
            }
        }
        // Kept so that onDestroyView can cancel the request if the view goes away first.
        calls += call
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels every request added to calls (tags and nearby merchants), so no callback tries
        // to reach a view that no longer exists, then empties the list.
        calls.forEach { it.cancel() }
        calls.clear()
        // The MapView has to be told of each lifecycle step; this pairs with the onCreate call in
        // onViewCreated.
        requireView().findViewById<MapView>(R.id.mapView).onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults array, as when the request is interrupted, is ignored; any single
        // denial shows the toast and skips locating.
        if (requestCode == 34 && grantResults.isNotEmpty()) {
            if (grantResults.any { it != PERMISSION_GRANTED }) {
                Toast.makeText(context, R.string.permission_not_ready, Toast.LENGTH_LONG).show()
            } else {
                // Once permissions are granted the map is reloaded and a fresh location fix is
                // requested.
                val map = requireView().findViewById<MapView>(R.id.mapView).map
                map?.reloadMap()

                locateUser()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before the map is used; the saved bundle restores the map state written in
        // onSaveInstanceState.
        requireView().findViewById<MapView>(R.id.mapView).onCreate(savedInstanceState)

        requireView().findViewById<TextView>(R.id.cityLabel).setOnClickListener {
            // Request code 1 is what onActivityResult checks to read the chosen city.
            startActivityForResult(Intent(context, ChangeCityActivity::class.java), 1)
        }
        val map = requireView().findViewById<MapView>(R.id.mapView).map
        // locateUser() runs only when the map is available, and the same holds for the listener
        // setup below.
        map?.let {
            locateUser()

            // Hides the built-in scale and zoom controls and turns traffic off.
            val uiSetting = it.uiSettings
            uiSetting.isScaleControlsEnabled = false
            uiSetting.isZoomControlsEnabled = false

            it.isTrafficEnabled = false

            it.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
                override fun onCameraChange(p0: CameraPosition?) {
                }

                // Fires after each camera move, including moves made by locateUser, the geocode
                // listener and the city result, so all of them lead to a merchant reload.
                override fun onCameraChangeFinish(position: CameraPosition) {
                    // Rounds through the decimal string to 6 places with half-even rounding; for
                    // example 31.2304165 becomes 31.230416, because the kept digit 6 is even.
                    val lat = BigDecimal(position.target.latitude.toString()).setScale(
                        6,
                        RoundingMode.HALF_EVEN
                    ).toDouble()
                    val lon = BigDecimal(position.target.longitude.toString()).setScale(
                        6,
                        RoundingMode.HALF_EVEN
                    ).toDouble()
                    latLng = LatLng(lat, lon)

                    // The distance between the north-east and south-west corners is the diagonal
                    // of the visible map, in metres.
                    val bounds = it.projection.visibleRegion.latLngBounds
                    val distance = AMapUtils.calculateLineDistance(bounds.northeast, bounds.southwest)
                    Log.d(TAG, "distance: $distance")
                    // Half the diagonal in kilometres: a diagonal of 8000 m gives range 4.0, so
                    // the query covers about the circle that encloses the screen.
                    range = distance / 2 / 1000
                    loadNearbyMerchant()
                }

            })
            // Each marker's snippet holds its merchant's businessId, which is passed to
            // MerchantActivity as merchantId.
            it.setOnMarkerClickListener(object : AMap.OnMarkerClickListener {
                override fun onMarkerClick(marker: Marker): Boolean {
                    Log.d("MAP", "marker clicked, ID = ${marker.id}, snippet = ${marker.snippet}")
                    startActivity(Intent(context, MerchantActivity::class.java).apply {
                        putExtra("merchantId", marker.snippet)
                    })
                    // Returning true marks the click as handled, so the map does not run its
                    // default marker behaviour.
                    return true
                }

            })

            // Sets the starting zoom; later centre moves use changeLatLng and keep this zoom.
            it.moveCamera(CameraUpdateFactory.zoomTo(13F))
        }
        // These lookups use requireView, so they have to run after the view exists, which
        // onViewCreated ensures.
        setupSearchView()
        setupRingView()
        loadTags()

        // Picking the tag that is already selected does nothing; a different tag restyles the map,
        // removes every marker and empties merchantList, so the reload draws the new tag's
        // merchants from scratch.
        requireView().findViewById<MerchantTypeView>(R.id.merchantTypeView).onClickItem = { _, merchantTag ->
            if (currentType != merchantTag) {
                val map = requireView().findViewById<MapView>(R.id.mapView).map
                map.setCustomMapStyle(CustomMapStyleOptions().setStyleId(merchantTag.mapStyleId))

                // remove markers and reload
                requireView().findViewById<MapView>(R.id.mapView).map.mapScreenMarkers.forEach { it.remove() }
                currentType = merchantTag
                merchantList.clear()
                // Reloads around the last stored centre and radius; it does nothing if no centre
                // is known yet.
                loadNearbyMerchant()
            }
        }

        // Missing arguments fall back to 0.0 for both coordinates.
        val lat = requireArguments().getDouble(Config.kLatitude, 0.0)
        val lng = requireArguments().getDouble(Config.kLongitude, 0.0)
        queryParam = MomentViewModel.QueryParam(lat, lng)

        // The delegate creates the view model on first access and keeps it for the fragment, so
        // both swipe handlers and the observer below share one instance.
        val viewModel: MomentViewModel by viewModels()
        alSMR.setOnLoadMoreListener {
            viewModel.loadMoreData(queryParam)
        }
        alSMR.setOnRefreshListener {
            viewModel.loadData(queryParam)
        }
        // Lets the layout ask for the next page by itself as the list nears its end.
        alSMR.setEnableAutoLoadMore(true)

        // Likes go through the view model; comment, share and more-actions are handled by the
        // tapped holder itself.
        val listener = object : AdapterClickListener {
            override fun onMomentLikeItem(
                holder: MomentAdapter.MomentViewHolder,
                item: QueryMomentsResp.Moment
            ) {
                viewModel.like(item)
            }

            override fun onMomentCommentItem(
                holder: MomentAdapter.MomentViewHolder,
                item: QueryMomentsResp.Moment
            ) {
                holder.openComment()
            }

            override fun onMomentShareItem(
                holder: MomentAdapter.MomentViewHolder,
                item: QueryMomentsResp.Moment
            ) {
                // 分享
                holder.share()
            }

            override fun onMomentMoreActionItem(
                holder: MomentAdapter.MomentViewHolder,
                item: QueryMomentsResp.Moment
            ) {
                holder.moreAction()
            }
        }

        momentListAdapter = MomentAdapter(requireContext(), listener)

        momentListView.recyclerView.adapter = momentListAdapter

        viewModel.getMomentsLiveData()
            .observe(viewLifecycleOwner) {
                // A null or empty page still ends any running refresh or load-more, so the
                // spinners do not hang; the adapter keeps its current list.
                if (it.list.isNullOrEmpty()) {
                    if (alSMR.isLoading) {
                        alSMR.finishLoadMore()
                    }
                    if (alSMR.isRefreshing) {
                        alSMR.finishRefresh()
                    }
                } else {
                    // Only a non-empty page is submitted to the adapter, replacing what it showed.
                    viewModel.isRefresh = true
                    momentListAdapter?.submitList(it.list)
                    if (alSMR.isLoading) {
                        alSMR.finishLoadMore()
                    }
                    if (alSMR.isRefreshing) {
                        alSMR.finishRefresh()
                    }
                }
            }
        // First page load; showLoading puts the list in its loading state until the observer
        // receives data.
        viewModel.loadData(queryParam)
        momentListView.showLoading()
    }

    private fun locateUser() {
        // A new client is made on each call and destroyed in its first callback, so each call
        // yields at most one fix.
        val locationClient = AMapLocationClient(context)
        locationClient.setLocationListener(object : AMapLocationListener {
            override fun onLocationChanged(location: AMapLocation?) {
                locationClient.stopLocation()
                locationClient.onDestroy()

                // A failed fix (any non-zero errorCode, e.g. 12 for no permission) has no point:
                // nothing is stored or shown, and a fix that comes after the view is gone is
                // dropped.
                if (location!!.errorCode != 0 || view == null) {
                    return
                }
                // Stored right away so loadNearbyMerchant has a centre even before the camera move
                // below finishes and overwrites it with the rounded target.
                latLng = LatLng(location.latitude, location.longitude)
                val map = requireView().findViewById<MapView>(R.id.mapView).map
                map.moveCamera(CameraUpdateFactory.changeLatLng(
                    LatLng(
                        location.latitude,
                        location.longitude
                    )
                ))
                // The label shows the city reported with the fix.
                requireView().findViewById<TextView>(R.id.cityLabel).text = location.city
            }
        })
        locationClient.startLocation()
    }

    fun loadNearbyMerchant() {
        // Loading needs both a selected tag and a centre; with either missing it returns without a
        // request or a spinner.
        if (::currentType.isInitialized.not()) {
            return
        }
        latLng?.let {
            // The grace time means the spinner appears only if the request takes longer than 600
            // ms.
            val progressHUD = showSpinIndicator(null).setGraceTime(600).show()
            // The query is sent as longitude, then latitude, then radius in kilometres, for the
            // current tag's businessTagId.
            calls += Merchant.nearbyList(currentType.businessTagId, it.longitude, it.latitude, range) { success, data, msg ->
                progressHUD.dismiss()
                if (success) {
                    data?.data?.let {
                        // Results are copied and filtered against merchantList by businessId, so
                        // an overlapping area after a camera move adds only unseen merchants; a
                        // result with no data list adds nothing.
                        val newData = it.toMutableList()
                        newData.removeAll {
                            merchantList.map { it.businessId }.contains(it.businessId)
                        }
                        merchantList += newData
                        newData.forEach {
                            addMarker(it)
                        }
                    }
                } else {
                    // On failure the server message is shown and merchantList stays as it was.
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun setupSearchView() {
        // The search box works only as a button: a press opens SearchMerchantActivity, and because
        // the down event is consumed the field never takes focus or opens the keyboard.
        requireView().findViewById<EditText>(R.id.searchView).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    startActivity(Intent(context, SearchMerchantActivity::class.java))
                    return true
                }
                return false
            }
        })
    }

    /**
     * True while the ring sits in its lower resting place with the tag picker hidden; each click
     * flips it.
     */
    private var ringDown = true

    private fun setupRingView() {
        // Starting angle; a click adds 270 and the next takes it away, so the ring moves between
        // 90 and 360 degrees.
        requireView().findViewById<ImageView>(R.id.ringView).rotation = 90F

        // How far, in pixels, the ring travels up and back on each click.
        val belowMoveHeight = resources.getDimensionPixelSize(R.dimen.ringMoveHeight).toFloat()

        requireView().findViewById<ImageView>(R.id.ringView).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(p0: View?) {
                val animation = requireView().findViewById<ImageView>(R.id.ringView).animate()
                animation.duration = 300
                animation.interpolator = AccelerateDecelerateInterpolator()
                if (ringDown) {
                    // Moving up: the tag picker fades in only after the ring's animation ends.
                    animation.translationYBy(-belowMoveHeight)
                    animation.rotationBy(270F)
                    animation.setListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(p0: Animator?) {}
                        override fun onAnimationRepeat(p0: Animator?) {}
                        override fun onAnimationCancel(p0: Animator?) {}
                        override fun onAnimationEnd(p0: Animator?) {
                            showSwitchRing()
                            // The animator keeps its listener for later animations, so it is
                            // cleared here; without this the downward animation would also call
                            // showSwitchRing.
                            animation.setListener(null)
                        }

                    })
                } else {
                    // Moving down: the picker starts fading out at once, in parallel with the
                    // ring.
                    animation.translationYBy(belowMoveHeight)
                    animation.rotationBy(-270F)
                    hideSwitchRing()
                }

                // Flipped as soon as the animation starts, not when it ends, so a quick second
                // click reverses from the ring's current place.
                ringDown = !ringDown
            }
        })
    }

    fun showSwitchRing() {
        // Fades the tag picker in over 200 ms and marks it VISIBLE once the fade ends.
        val alpha = AlphaAnimation(0f, 1f)
        alpha.duration = 200
        alpha.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(p0: Animation?) {}
            override fun onAnimationRepeat(p0: Animation?) {}
            override fun onAnimationEnd(p0: Animation?) {
                requireView().findViewById<MerchantTypeView>(R.id.merchantTypeView).visibility = View.VISIBLE
            }

        })
        requireView().findViewById<MerchantTypeView>(R.id.merchantTypeView).startAnimation(alpha)
    }

    fun hideSwitchRing() {
        // Fades the picker out over 200 ms; INVISIBLE keeps its space in the layout, so nothing
        // around it moves.
        val alpha = AlphaAnimation(1f, 0f)
        alpha.duration = 200
        alpha.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(p0: Animation?) {}
            override fun onAnimationRepeat(p0: Animation?) {}
            override fun onAnimationEnd(p0: Animation?) {
                requireView().findViewById<MerchantTypeView>(R.id.merchantTypeView).visibility = View.INVISIBLE
            }

        })
        requireView().findViewById<MerchantTypeView>(R.id.merchantTypeView).startAnimation(alpha)
    }

    /**
     * The snippet is always the businessId, which the marker click listener reads back.
     */
    fun addMarker(merchant: Merchant) {
        val location = LatLng(merchant.latitude, merchant.longitude)
        if (merchant.userInfo.headImage != null) {
            // With an avatar, the marker is added later, from the image loader's callback, once
            // the composed bitmap is ready.
            makeMerchantMarkerImage(merchant.userInfo.headImage, decideMerchantMarkerBG(merchant)) { bitmap ->
                requireView().findViewById<MapView>(R.id.mapView).map.addMarker(
                    MarkerOptions()
                        .position(location)
                        .setFlat(false)
                        .snippet(merchant.businessId)
                        .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                        .draggable(false)
                )
            }
        } else {
            // Without an avatar, a fixed drawable is used whatever the tag or light.
            requireView().findViewById<MapView>(R.id.mapView).map.addMarker(
                MarkerOptions()
                    .position(location)
                    .setFlat(false)
                    .snippet(merchant.businessId)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.blue_1))
                    .draggable(false)
            )
        }
    }

    private fun decideMerchantMarkerBG(merchant: Merchant): Int {
        // Picks the colour family by the selected tag's id and the suffix by the merchant's light,
        // then looks the drawable up by name, for example blue plus _3 gives blue_3. Any other tag
        // id uses blue_5.
        return when (currentType.businessTagId) {
            "A49C6E1FC6BD45F0A09F269C03FD6DDC" ->
                resources.getIdentifier("blue${markerBGNameFromLight(merchant.light)}", "drawable", requireContext().packageName)
            "835F9D4AADC847B18A90348B504F6F22" ->
                resources.getIdentifier("green${markerBGNameFromLight(merchant.light)}", "drawable", requireContext().packageName)
            "9BA7CCA3EA7B40FBACCF4167D15F8B40" ->
                resources.getIdentifier("red${markerBGNameFromLight(merchant.light)}", "drawable", requireContext().packageName)
            "9AD61C51E47D4CF880A87E78310D4747" ->
                resources.getIdentifier("yellow${markerBGNameFromLight(merchant.light)}", "drawable", requireContext().packageName)
            else -> R.drawable.blue_5
        }
    }

    private fun markerBGNameFromLight(light: Int): String {
        // Ordered from the lowest light band to the highest: "_5" is returned for the lowest band
        // and "_1" for the highest.
        val available = listOf("_5", "_4", "_3", "_2", "_1")
        // Reads the first four thresholds of currentType.light as ascending bounds. With
        // thresholds 10, 20, 30, 40: light 5 gives "_5", light 25 gives "_3", light 45 gives "_1".
        // A negative light fails every branch and also gives "_1".
        return when {
            light >= 0 && currentType.light[0] > light -> available[0]
            currentType.light[0] <= light && currentType.light[1] > light -> available[1]
            currentType.light[1] <= light && currentType.light[2] > light -> available[2]
            currentType.light[2] <= light && currentType.light[3] > light -> available[3]
            else -> available.last()
        }
    }

    private fun makeMerchantMarkerImage(imageUrl: String, @DrawableRes bg: Int, target: (Bitmap) -> Unit) {
        // Loads the image asynchronously through Glide, tied to this fragment's lifecycle; target
        // gets the composed bitmap only if loading succeeds.
        Glide.with(this).load(imageUrl)
            .into(object : CustomTarget<Drawable>() {
                override fun onLoadCleared(placeholder: Drawable?) {
                }

                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    val originalImage = resource.toBitmap()
                    val background = resources.getDrawable(bg, null)
                    // The marker is drawn at half the background's size: a 120 by 160 background
                    // gives a 60 by 80 marker.
                    val height = background.intrinsicHeight / 2
                    val width = background.intrinsicWidth / 2

                    val bgBitmap = background.toBitmap()

                    // ARGB_8888 keeps the transparency of the background and of the circle's
                    // corners.
                    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    val canvas: Canvas = Canvas(bitmap)
                    // Padding of one twentieth of the width, 3 px for a 60 px width, around the
                    // avatar.
                    val pd = width / 20

                    // draw background

                    canvas.drawBitmap(
                        bgBitmap, Rect(0, 0, bgBitmap.width, bgBitmap.height),
                        Rect(0, 0, width, height), null
                    )

                    // draw image
                    canvas.drawBitmap(getCircledBitmap(originalImage),
                        Rect(0, 0, originalImage.width, originalImage.height),
                        Rect(pd, pd, width - pd, width - pd),
                        null
                    )

                    // The cropped avatar fills a width-sized square at the top, (3,3) to (57,57)
                    // in the example, over the background, which fills the whole bitmap.
                    target(bitmap)
                }

            })
    }

    private fun getCircledBitmap(source: Bitmap): Bitmap {
        // Draws an opaque circle with the radius set by the width, then draws the source with
        // SRC_IN, so source pixels are kept only where the circle was drawn and the rest stays
        // transparent.
        val bitmap = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        val rect = Rect(0, 0, source.width, source.height)

        paint.isAntiAlias = true
        // Starts from a fully transparent canvas, so everything outside the circle stays
        // see-through.
        canvas.drawARGB(0, 0, 0, 0)
        canvas.drawCircle(source.width / 2F, source.height / 2F, source.width / 2F, paint)
        // Set after the circle is drawn, so the mode applies only to the source bitmap.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(source, rect, rect, paint)
        return bitmap
    }

    /**
     * search for a location, passing city name, should move to selected location
     */
    private fun searchCityLocation(cityName: String) {
        // Stored in spinView so the geocode listener can dismiss it when the answer arrives.
        spinView = showSpinIndicator(null).setGraceTime(600).show()
        val searcher = GeocodeSearch(context)
        searcher.setOnGeocodeSearchListener(geoSearchListener)

        // An empty city argument leaves the search unrestricted; the result goes to
        // geoSearchListener, which updates the label and camera.
        searcher.getFromLocationNameAsyn(GeocodeQuery(cityName, ""))
    }

    /**
     * on activity result, get city from change city activity, move to center the location
     * if the data is not enough, call [searchCityLocation] to search the location for city user selected
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results from the city picker, started with request code 1, are handled, and only
        // when a city name is present.
        if (resultCode == Activity.RESULT_OK && requestCode == 1 && data != null) {
            data.getStringExtra("city")?.let {
                Log.d(TAG, "onActivityResult: city = $it")
                // got city, change title view
                // attempt to get location for city
                val lat = data.getDoubleExtra("latitude", -1.0)
                // -1.0 marks a missing coordinate; both must be present to move at once, otherwise
                // the city is looked up by name.
                val lng = data.getDoubleExtra("longitude", -1.0)
                if (lat != -1.0 && lng != -1.0) {
                    // The label is set here directly; on the geocode path it comes from the found
                    // address instead.
                    requireView().findViewById<TextView>(R.id.cityLabel).text = it
                    requireView().findViewById<MapView>(R.id.mapView).map.moveCamera(
                        CameraUpdateFactory.changeLatLng(LatLng(lat, lng))
                    )
                } else {
                    searchCityLocation(it)
                }
            }
        }
    }


    /**
     * Writes the map state that onViewCreated passes back to MapView.onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // A fragment on the back stack has no view, and no map state to save.
        view?.findViewById<MapView>(R.id.mapView)?.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        super.onPause()
        requireView().findViewById<MapView>(R.id.mapView).onPause()
        // The MapView pauses with the fragment, and the countdown, when there is one, stops with
        // it.
        countDownTimer?.cancel()
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<MapView>(R.id.mapView).onResume()
        // A timer cancelled in onPause starts again from its full length.
        countDownTimer?.let { it.start() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the timer reference; the view-bound cleanup has already run in onDestroyView.
        countDownTimer = null
    }
}
