/*
 * Collects a store's application to join: store name, a map-picked address with coordinates,
 * detail address, merchant name and phone, a business tag and two store photos, then submits them
 * through Merchant.applyJoin. onCreate sets up handlers that open the map picker (request 0x10)
 * and the gallery (0x11 for the front photo, 0x12 for the inside photo), and it starts the tag
 * load. onActivityResult stores each returned place or photo in the fields, and each photo also
 * starts an upload. The done button runs validForm and then builds the JSON body from those
 * fields. Upload calls are kept so onDestroy can cancel them.
 */
package com.pelranor.app.merchant

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.amap.api.services.core.PoiItem
import com.bumptech.glide.Glide
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.pelranor.app.R
import com.pelranor.app.model.Merchant
import com.pelranor.app.model.MerchantTag
import com.pelranor.app.rest.CommonApi
import com.kaopiz.kprogresshud.KProgressHUD
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import kotlinx.android.synthetic.main.activity_apply_join.*
import retrofit2.Call

class ApplyJoinActivity : AppCompatActivity() {
    /**
     * Filled by loadTags. A tag's index in this list becomes its menu item's id and order, so the
     * menu listener depends on the list not changing after setupTagsMenu runs.
     */
    internal val tags = mutableListOf<MerchantTag>()

    /**
     * Assigned only in setupTagsMenu after a successful tag load, which is why the touch handler
     * checks isInitialized.
     */
    private lateinit var merchantTypePopupMenu: PopupMenu

    /**
     * Set from the gallery results. The compressPath of each is what validForm checks and what
     * applyJoin sends as "url".
     */
    private var insideImage: LocalMedia? = null
    private var frontImage: LocalMedia? = null
    /**
     * Each upload call is added here and none is removed.
     */
    private val calls: MutableList<Call<*>> = mutableListOf()

    /**
     * Null until tags load. Its businessTagId is sent as business_tag_id.
     */
    private var selectedTag: MerchantTag? = null

    /**
     * Set from the map picker result. Longitude and latitude are read from it when submitting, and
     * they are null if no place was returned.
     */
    private var poiItem: PoiItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apply_join)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }
        // Returning true consumes every touch, so the field's text only comes from the map result.
        // Only ACTION_UP opens the picker, so one tap starts one activity rather than one per
        // touch event.
        storeAddressField.setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                startActivityForResult(Intent(this, PickOnMapActivity::class.java), 0x10)
            }
            return@setOnTouchListener true
        }
        merchantTypeField.setOnTouchListener { _, motionEvent ->
            // The menu only exists once the tags have been loaded
            if (motionEvent.action == MotionEvent.ACTION_UP && ::merchantTypePopupMenu.isInitialized) {
                merchantTypePopupMenu.show()
            }
            return@setOnTouchListener true
        }

        // maxSelectNum(1) limits the result to one photo, and request code 0x11 routes it to the
        // front-photo branch of onActivityResult.
        storeFrontImageView.setOnClickListener {
            PictureSelector.create(this@ApplyJoinActivity)
                    .openGallery(PictureMimeType.ofImage())
                    .maxSelectNum(1)
                    .forResult(0x11)
        }

        storeInsideImageView.setOnClickListener {
            PictureSelector.create(this@ApplyJoinActivity)
                    .openGallery(PictureMimeType.ofImage())
                    .maxSelectNum(1)
                    .forResult(0x12)
        }

        doneButton.setOnClickListener {
            // The HUD is shown only after validation passes, and the callback dismisses it
            // whatever the outcome.
            if (validForm()) {
                val hud = KProgressHUD.create(this, KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setSize(160, 160)
                        .setLabel(getString(R.string.please_wait))
                        .show()

                // inside_envs and outside_envs are each an array holding a single object with the
                // matching photo's URL. Only the detail address, mobile and merchant name are
                // trimmed.
                Merchant.applyJoin(JsonObject().apply {
                    addProperty("cityName", storeNameFeld.text.toString())
                    addProperty("address", storeAddressField.text.toString())
                    addProperty("detailed_address", storeDetailAddressField.text.trim().toString())
                    addProperty("longitude", poiItem?.latLonPoint?.longitude)
                    addProperty("latitude", poiItem?.latLonPoint?.latitude)
                    add("inside_envs", JsonArray().apply {
                        add(JsonObject().apply {
                            addProperty("url", insideImage?.compressPath)
                        })
                    })

                    add("outside_envs", JsonArray().apply {
                        add(JsonObject().apply {
                            addProperty("url", frontImage?.compressPath)
                        })
                    })

                    addProperty("mobile", merchantMobileField.text.trim().toString())
                    addProperty("business_name", merchantNameField.text.trim().toString())
                    addProperty("business_tag_id", selectedTag?.businessTagId)
                }) { success, _, msg ->
                    hud.dismiss()
                    Toast.makeText(this@ApplyJoinActivity, msg, Toast.LENGTH_SHORT).show()
                    // On failure the screen stays open with its fields intact, so the user can tap
                    // done again.
                    if (success) {
                        finish()
                    }
                }
            }
        }

        loadTags()
    }

    /**
     * Checks fields in a fixed order and returns at the first empty one, so each tap shows a
     * single toast. For example, with store name and phone both empty, only the store-name toast
     * appears.
     */
    internal fun validForm(): Boolean {
        if (storeNameFeld.text.isEmpty()) {
            toastFieldRequire(R.string.store_name)
            return false
        }
        if (storeAddressField.text.isEmpty()) {
            toastFieldRequire(R.string.store_address)
            return false
        }
        if (storeDetailAddressField.text.isEmpty()) {
            toastFieldRequire(R.string.store_detail_address)
            return false
        }
        if (merchantNameField.text.isEmpty()) {
            toastFieldRequire(R.string.merchant_name)
            return false
        }
        if (merchantMobileField.text.isEmpty()) {
            toastFieldRequire(R.string.merchant_phone)
            return false
        }
        if (merchantTypeField.text.isEmpty()) {
            toastFieldRequire(R.string.merchant_type)
            return false
        }
        // An image counts once its upload has returned the URL that is sent.
        if (frontImage?.compressPath == null) {
            toastFieldRequire(R.string.store_front_image)
            return false
        }
        if (insideImage?.compressPath == null) {
            toastFieldRequire(R.string.store_inside_image)
            return false
        }

        return true
    }

    /**
     * The field label is passed as the format argument of R.string.toast_required.
     */
    private fun toastFieldRequire(res: Int) =
            Toast.makeText(this, getString(R.string.toast_required, getString(res)), Toast.LENGTH_SHORT).show()


    /**
     * Runs once from onCreate. On failure the popup menu is never built, so tapping the type field
     * does nothing.
     */
    private fun loadTags() {
        MerchantTag.loadAll { success, data, msg ->
            if (success) {
                data?.let {
                    tags.addAll(it)
                }

                // The first tag is preselected, so the type shown in the field is the one sent
                // until another is picked from the menu.
                selectedTag = tags.firstOrNull()
                // With an empty tag list this sets null text, which leaves the field empty, so
                // validForm stops at the merchant type.
                merchantTypeField.setText(tags.firstOrNull()?.name)
                setupTagsMenu()
            } else {
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }

        }
    }

    private fun setupTagsMenu() {
        // Gravity.END aligns the menu to the field's end edge.
        merchantTypePopupMenu = PopupMenu(this, merchantTypeField, Gravity.END).apply {
            // Id and order are both the list index. Picking the third tag gives order 2, which
            // maps back to tags[2].
            tags.forEachIndexed { index, merchantTag ->
                menu.add(Menu.NONE, index, index, merchantTag.name)
            }

            setOnMenuItemClickListener {
                dismiss()
                selectedTag = tags[it.order]
                merchantTypeField.setText(selectedTag!!.name)
                true
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker returns here and leaves the previous place or photo unchanged.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            0x10 -> {
                // Both extras are read under PickOnMapActivity's keys, and each is null if absent.
                poiItem = data?.getParcelableExtra<PoiItem>(PickOnMapActivity.LATLNG)
                storeAddressField.setText(data?.getStringExtra(PickOnMapActivity.ADDRESS))
            }
            0x11 -> {
                // The selection holds at most one item. If it is empty, the current photo and
                // preview stay as they were.
                val media = PictureSelector.obtainMultipleResult(data)?.firstOrNull()
                if (media != null) {
                    // frontImage is replaced at once and previewed from the local path, before its
                    // upload finishes.
                    frontImage = media
                    Glide.with(this)
                            .load(media.path)
                            .into(storeFrontImageView)
                    frontImageUploadProgress.visibility = View.VISIBLE
                    // The progress view is hidden on both success and failure.
                    val call = CommonApi.uploadImages(listOf(media.path)) { success, data, msg ->
                        frontImageUploadProgress.visibility = View.GONE
                        if (success) {
                            // compressPath holds the uploaded image's URL, which applyJoin sends
                            // as "url". Until the upload succeeds it keeps whatever the picker
                            // set. The URL goes to the image this upload was for.
                            media.compressPath = data?.firstOrNull()?.url
                        } else {
                            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                        }
                    }
                    // Kept so onDestroy can cancel the upload if it is still running.
                    calls.add(call)
                }
            }

            // Follows the same steps as 0x11, but for the inside photo with its own preview and
            // progress view.
            0x12 -> {
                val media = PictureSelector.obtainMultipleResult(data)?.firstOrNull()
                if (media != null) {
                    insideImage = media
                    Glide.with(this)
                            .load(media.path)
                            .into(storeInsideImageView)
                    insideImageUploadProgress.visibility = View.VISIBLE
                    val call = CommonApi.uploadImages(listOf(media.path)) { success, data, msg ->
                        insideImageUploadProgress.visibility = View.GONE
                        if (success) {
                            media.compressPath = data?.firstOrNull()?.url
                        } else {
                            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                        }
                    }
                    calls.add(call)
                }
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Uploads still running end with the screen.
        calls.forEach { it.cancel() }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow behaves like back, and the return value still comes from super.
        if (item.itemId == android.R.id.home) onBackPressed()
        return super.onOptionsItemSelected(item)
    }
}
