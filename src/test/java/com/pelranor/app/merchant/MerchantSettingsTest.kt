/*
 * Opens MerchantSettingsActivity as owner u1 and follows its rows into the info editor and the tag
 * editor. Each test checks what is saved to merchant b1 on the server and to User.self.
 * openFromSettings taps a row and builds the activity that the tap started, from its intent.
 */
package com.pelranor.app.merchant

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import com.pelranor.app.AppTest
import com.pelranor.app.Host
import com.pelranor.app.R
import com.pelranor.app.model.User
import com.pelranor.app.view.ServiceTagView
import kotlinx.android.synthetic.main.activity_edit_merchant_info.*
import kotlinx.android.synthetic.main.activity_edit_merchant_tags.*
import kotlinx.android.synthetic.main.activity_merchant_settings.*
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Merchant settings, editing the merchant's info and service tags. */
class MerchantSettingsTest : AppTest() {
    /**
     * The reified T lets each call site choose which editor class to build.
     */
    private inline fun <reified T : Activity> openFromSettings(row: (MerchantSettingsActivity) -> View): T {
        val settings = Robolectric.buildActivity(MerchantSettingsActivity::class.java).setup().get()
        row(settings).performClick()
        return Robolectric.buildActivity(T::class.java, shadowOf(settings).nextStartedActivity).setup().get()
    }

    /**
     * Reads b1 under the server's lock and fails if it is missing.
     */
    private fun b1() = synchronized(Host.server) { Host.server.state().merchants["b1"]!! }

    @Test
    fun editInfoWithMapAddress() {
        signIn("13800000001")
        val unchanged = openFromSettings<EditMerchantInfoActivity> { it.editInfoView }
        // The editor opens filled with b1's mobile, address and detailed address.
        assertEquals(listOf("01065550001", "北京市东城区东长安街", "1号院2号楼101"),
            listOf(unchanged.mobileField, unchanged.addressField, unchanged.detailsAddressField).map { it.text.toString() })
        unchanged.onBackPressed()
        // Going back with nothing changed finishes the editor without a dialog.
        assertTrue(unchanged.isFinishing)

        val edit = openFromSettings<EditMerchantInfoActivity> { it.editInfoView }
        touchTap(edit.addressField)
        pickOnMap(edit)
        edit.mobileField.setText("01065550009")
        edit.onBackPressed()
        // Going back after an edit asks first, and the dialog's positive label saves.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.positiveLabel).performClick()
        waitFor("saved") { User.self!!.businessInfo!!.address == "北京路步行街" }
        // The mobile and latitude changed while the name did not.
        assertEquals(listOf("01065550009", 23.12519, "林记面馆"), listOf(b1().mobile, b1().latitude, b1().name))
    }

    @Test
    fun editServiceTags() {
        signIn("13800000001")
        val edit = openFromSettings<EditMerchantTagsActivity> { it.tagsView }
        val fields = { edit.container.children.map { (it as ServiceTagView).getChildAt(0) as EditText }.toList() }
        // Two existing tags plus an empty trailing field for a new one.
        assertEquals(listOf("免费WiFi", "可停车", ""), fields().map { it.text.toString() })
        (edit.container.getChildAt(0) as ServiceTagView).getChildAt(1).performClick()
        fields().last().setText("外卖")
        touchTap(edit.container, 500f)
        // A tap at (500, 500) inside the container leaves the count at 3 fields.
        assertEquals(3, fields().size)
        edit.findViewById<Toolbar>(R.id.toolbar).menu.getItem(0).actionView!!.performClick()
        waitFor("saved") { edit.isFinishing }
        // Tags are saved with # in front, and the removed one is gone.
        assertEquals(listOf("#可停车", "#外卖"), b1().serviceTags)
        waitFor("user refreshed") { User.self!!.businessInfo!!.serviceTags!!.map { it.name } == listOf("#可停车", "#外卖") }
    }
}
