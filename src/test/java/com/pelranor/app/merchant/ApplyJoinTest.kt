/*
 * Drives the merchant join flow: ApplyJoinActivity's validation, its type popup, photo uploads and
 * map-picked address, then the mine tab's join entry, whose behaviour depends on the signed-in
 * user's audit status. touchTap and pickOnMap are shared with other merchant tests. touchTap sends
 * a raw down/up pair to views that react to touch, and pickOnMap plays the map picker that a
 * preceding tap launched for result, then hands its result back to the caller. submit walks
 * through the failing checks before the send that succeeds.
 */
package com.pelranor.app.merchant

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.LatLng
import com.pelranor.app.AppTest
import com.pelranor.app.Host
import com.pelranor.app.R
import com.pelranor.app.dashboard.MainActivity
import com.pelranor.app.dashboard.ui.mine.MineFragment
import kotlinx.android.synthetic.main.activity_apply_join.*
import kotlinx.android.synthetic.main.activity_join_success.*
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.activity_pick_on_map.*
import kotlinx.android.synthetic.main.fragment_mine.*
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Dispatches ACTION_DOWN then ACTION_UP at point (at, at) with one timestamp, for views that
 * handle touch events rather than clicks.
 */
internal fun touchTap(view: View, at: Float = 1f) {
    val t = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at, at, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, at, at, 0))
}

/** Answers [caller]'s map request: the fix and a camera move list nearby places, a search for 北京, its second row chosen. */
internal fun AppTest.pickOnMap(caller: Activity) {
    // Must follow the tap that started PickOnMapActivity for result, and the picker is built from
    // that same intent so its result can be routed back.
    val asked = shadowOf(caller).nextStartedActivityForResult
    val pick = Robolectric.buildActivity(PickOnMapActivity::class.java, asked.intent).setup().get()
    // Reads the text of the visible place rows, each of which is a TextView.
    val rows = { pick.recycleView.children.map { (it as TextView).text.toString() }.toList() }
    // Places appear first near the device's fix, then near the camera once it moves, and then as
    // search results for 北京.
    waitFor("places near the fix") { rows().firstOrNull() == "北京市东城区天安门" }
    pick.mapView.map.moveCamera(CameraUpdateFactory.changeLatLng(LatLng(39.934287, 116.45451)))
    waitFor("places near the camera") { rows().firstOrNull() == "北京市朝阳区三里屯太古里" }
    pick.queryField.setText("北京")
    waitFor("search") { rows() == listOf("北京西站", "北京路步行街") }
    // The second result, 北京路步行街, is chosen and confirmed through the action view of the toolbar's
    // first menu item.
    pick.recycleView.getChildAt(1).performClick()
    pick.findViewById<Toolbar>(R.id.toolbar).menu.getItem(0).actionView!!.performClick()
    // Delivers the picker's result code and intent to the caller as if the picker had returned.
    shadowOf(caller).receiveResult(asked.intent, shadowOf(pick).resultCode, shadowOf(pick).resultIntent)
}

/** Applying to join, and the join status, from the mine tab by audit status. */
class ApplyJoinTest : AppTest() {
    /**
     * The form is usable only once merchant types have loaded into the type field.
     */
    private fun openForm(intent: Intent? = null) = Robolectric.buildActivity(ApplyJoinActivity::class.java, intent).setup().get()
        .also { form -> waitFor("merchant types") { form.merchantTypeField.text.isNotEmpty() } }

    private fun pickPhoto(form: ApplyJoinActivity, target: View) {
        // Writes an 8x8 PNG named after the target's id, taps the target, and answers the request
        // that the tap started with RESULT_OK and the file's Uri.
        val photo = File(app.cacheDir, "shop${target.id}.png")
        photo.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        target.performClick()
        val asked = shadowOf(form).nextStartedActivityForResult.intent
        shadowOf(form).receiveResult(asked, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
    }

    /**
     * The first merchant record owned by the user, or null if there is none.
     */
    private fun merchantOf(userId: String) = synchronized(Host.server) {
        Host.server.state().merchants.values.firstOrNull { it.userId == userId }
    }

    private fun submit(form: ApplyJoinActivity) {
        touchTap(form.storeAddressField)
        pickOnMap(form)
        assertEquals("北京路步行街", form.storeAddressField.text.toString())
        // All four text fields get the same value, which leaves the store photo as the next check.
        listOf(form.storeNameFeld, form.storeDetailAddressField, form.merchantNameField, form.merchantMobileField).forEach { it.setText("小陈咖啡") }
        form.doneButton.performClick()
        assertEquals("Photo of the store front is required", ShadowToast.getTextOfLatestToast())
        // Photos whose uploads have not answered yet are not sent.
        ShadowToast.reset()
        // The lock keeps both upload requests unanswered while done is tapped, so the front photo
        // still counts as missing.
        synchronized(Host.server) {
            pickPhoto(form, form.storeFrontImageView)
            pickPhoto(form, form.storeInsideImageView)
            form.doneButton.performClick()
        }
        assertEquals("Photo of the store front is required", ShadowToast.getTextOfLatestToast())
        // Each photo's progress bar hides once its upload has answered, and only then does done
        // pass.
        waitFor("upload") { form.frontImageUploadProgress.visibility == View.GONE && form.insideImageUploadProgress.visibility == View.GONE }
        form.doneButton.performClick()
        waitFor("submitted") { form.isFinishing }
    }

    @Test
    fun applyWithTypeAddressAndPhotos() {
        signIn("13800000005")
        val form = openForm()
        form.doneButton.performClick()
        // On an empty form the store name is checked first.
        assertEquals("Store name is required", ShadowToast.getTextOfLatestToast())
        touchTap(form.merchantTypeField)
        val types = ShadowPopupMenu.getLatestPopupMenu()
        // Selects the popup's third type by calling the shadow's item listener directly.
        shadowOf(types).onMenuItemClickListener.onMenuItemClick(types.menu.getItem(2))
        assertEquals("购物", form.merchantTypeField.text.toString())
        submit(form)
        val m = merchantOf("u5")!!
        // The saved record holds the name, the picked place and its latitude 23.12519, audit
        // status 0, and a single tag id for the chosen type.
        assertEquals(listOf("小陈咖啡", "北京路步行街", 23.12519, 0, listOf("9BA7CCA3EA7B40FBACCF4167D15F8B40")),
            listOf(m.name, m.address, m.latitude, m.auditStatus, m.businessTagIds))
        // Each photo list holds exactly one uploaded http URL.
        assertTrue(m.outsideEnvs.single().startsWith("http") && m.insideEnvs.single().startsWith("http"))
    }

    @Test
    fun joinEntryByAuditStatus() {
        signIn("13800000005")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.navView.selectedItemId = R.id.navigation_mine
        // Waits for the mine fragment to be resumed before its join label is tapped.
        waitFor("mine tab") { main.supportFragmentManager.fragments.any { it is MineFragment && it.isResumed } }
        val join = main.merchantJoinLabel
        join.performClick()
        val apply = shadowOf(main).nextStartedActivity
        assertEquals(ApplyJoinActivity::class.java.name, apply.component!!.className)
        // u5 has no application, so a fresh form opens without the edit extra.
        assertFalse(apply.hasExtra("edit"))
        signIn("13800000003")
        // Clears earlier started intents, so the null check below cannot pass or fail on a stale
        // one.
        shadowOf(main).clearNextStartedActivities()
        join.performClick()
        // u3's application is under review, so the tap only toasts and starts nothing.
        assertEquals("Your application is being reviewed", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivity)
        signIn("13800000001")
        join.performClick()
        // u1 is approved, so the tap leads to JoinSuccessActivity, whose button opens merchant b1.
        val success = Robolectric.buildActivity(JoinSuccessActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        success.enterMerchantButton.performClick()
        assertEquals("b1", shadowOf(success).nextStartedActivity.getStringExtra("merchantId"))

        signIn("13800000004")
        join.performClick()
        // u4 was declined, so the tap toasts and opens the form with edit set.
        assertEquals("Your application was declined; please edit it and apply again", ShadowToast.getTextOfLatestToast())
        val edit = shadowOf(main).nextStartedActivity
        assertTrue(edit.getBooleanExtra("edit", false))
        submit(openForm(edit))
        val m = merchantOf("u4")!!
        // Resubmitting keeps business id b4, resets audit status to 0 and leaves a single tag id.
        assertEquals(listOf("b4", 0, "A49C6E1FC6BD45F0A09F269C03FD6DDC"), listOf(m.businessId, m.auditStatus, m.businessTagIds.single()))
    }
}
