/*
 * Lets a merchant edit their mobile number, address and detailed address, starting from the
 * current user's business info. The address is chosen on a map screen, whose result also supplies
 * the coordinates. Any edit clears the saved flag. Saving validates the three fields, posts them
 * with the coordinates and, on success, refreshes the user info. Leaving compares the fields with
 * the stored values and offers to save if they differ. Each request is added to calls, and all of
 * calls is cancelled in onDestroy.
 */
package com.pelranor.app.merchant

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.amap.api.services.core.PoiItem
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.pelranor.app.R
import com.pelranor.app.dialog.ConfirmDialog
import com.pelranor.app.holder.calls
import com.pelranor.app.holder.showSpinIndicator
import com.pelranor.app.model.Merchant
import com.pelranor.app.model.User
import kotlinx.android.synthetic.main.activity_edit_merchant_info.*

private const val TAG = "EditMerchantInfo"
class EditMerchantInfoActivity : AppCompatActivity() {
    private var poiItem: PoiItem? = null
    /**
     * Set true when a save request completes and reset to false by any later edit. When it is
     * true, onBackPressed leaves without comparing or prompting.
     */
    private var saved = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_merchant_info)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }

        // The address is picked on a map instead of being typed in
        addressField.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP){
                // Request code 16 must match the branch in onActivityResult. Returning true
                // consumes every touch, so the field never handles touches itself.
                startActivityForResult(Intent(this, PickOnMapActivity::class.java), 16)
            }
            true
        }
        // Prefilling runs before the text watchers are attached, so these setText calls do not
        // touch saved.
        User.self?.businessInfo?.let {
            mobileField.setText(it.mobile)
            addressField.setText(it.address)
            detailsAddressField.setText(it.detailedAddress)
        }

        mobileField.addTextChangedListener(object:TextWatcher{
            override fun beforeTextChanged(sequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(sequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                saved = false
            }
        })
        addressField.addTextChangedListener(object:TextWatcher{
            override fun beforeTextChanged(sequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(sequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                saved = false
            }
        })
        detailsAddressField.addTextChangedListener(object:TextWatcher{
            override fun beforeTextChanged(sequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(sequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                saved = false
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK){
            when(requestCode){
                16 -> {
                    // poiItem stays null until a map pick succeeds. In that case longitude and
                    // latitude are sent as JSON null. Setting the address text here fires its
                    // watcher, which clears saved.
                    poiItem = data?.getParcelableExtra(PickOnMapActivity.LATLNG)
                    addressField.setText(data?.getStringExtra(PickOnMapActivity.ADDRESS))
                }
            }
        }
    }
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_edit_merchant_info, menu)
        // Only the first menu item's action view triggers saving.
        menu?.getItem(0)?.actionView?.setOnClickListener {
            onClickSave()
        }
        return super.onCreateOptionsMenu(menu)
    }
    private fun onClickSave (){
        if (validForm()){
            val mobile = mobileField.text.toString().trim()
            val address = addressField.text.toString()
            val detailsAddress = detailsAddressField.text.toString().trim()
            val hud = showSpinIndicator()
            val json = JsonObject().apply {
                addProperty("mobile", mobile)
                addProperty("address", address)
                addProperty("detailed_address", detailsAddress)
                addProperty("longitude", poiItem?.latLonPoint?.longitude)
                addProperty("latitude", poiItem?.latLonPoint?.latitude)
                // Requires a non-null User.self and businessInfo, or the !! throws.
                addProperty("cityName", User.self!!.businessInfo!!.name)
            }

            val call = Merchant.updateBasicInfo(json){
                success: Boolean, _: JsonNull?, msg: String ->
                saved = true
                hud.dismiss()
                if (success){
                    User.refreshInfo()
                }
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
            // Registered so onDestroy can cancel it if the screen closes first.
            calls.add(call)
        }
    }

    override fun onBackPressed() {
        if (saved) super.onBackPressed()
        else if (hasDiff()){
            // Confirming starts a save and keeps the screen open. Declining closes it without
            // saving.
            ConfirmDialog(this) {
                if (it) onClickSave()
                else finish()
            }.show()
        }else finish()
    }

    /**
     * Compares trimmed field text with the stored values and ignores the map coordinates. For
     * example, a stored mobile "123" against a field holding "123 " counts as unchanged.
     */
    private fun hasDiff() : Boolean {
        val merchant = User.self!!.businessInfo!!
        if (merchant.address != addressField.text.toString().trim()){
            return true
        }
        if (merchant.detailedAddress != detailsAddressField.text.toString().trim()){
            return true
        }
        if (merchant.mobile != mobileField.text.toString().trim()){
            return true
        }
        return false
    }

    /**
     * Checks raw, untrimmed text and stops at the first empty field with its hint toast. A field
     * holding only spaces passes here, even though onClickSave later trims it to empty for mobile
     * and detailed address.
     */
    private fun validForm(): Boolean {
        if (mobileField.text.isEmpty()){
            Toast.makeText(this, R.string.mobile_hint, Toast.LENGTH_SHORT).show()
            return false
        }
        if (addressField.text.isEmpty()){
            Toast.makeText(this, R.string.address_hint, Toast.LENGTH_SHORT).show()
            return false
        }
        if (detailsAddressField.text.isEmpty()){
            Toast.makeText(this, R.string.store_detail_address_hint, Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow goes through the same unsaved-changes check as the back key.
        if (item.itemId == android.R.id.home){
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels every call in calls, including ones that have already finished.
        calls.forEach {
            it.cancel()
        }
    }
}
