/*
 * EditUserInfoActivity is driven as a user would drive it. The avatar view opens the AvatarOptions
 * sheet, whose rows start a picker or camera intent for a result, and the toolbar action saves.
 * The first test feeds a picked image back and checks that the server stored an uploaded file and
 * the new nickname. The second checks several things: an unchanged save shows no dialog, the sheet
 * does not survive recreation, and leaving with edits asks through ConfirmDialog before saving.
 */
package com.pelranor.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import com.pelranor.app.dialog.ConfirmDialog
import com.pelranor.app.model.InitializeInfo
import com.pelranor.app.model.User
import com.pelranor.app.user.AvatarOptions
import com.pelranor.app.user.EditUserInfoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The profile form picks and uploads an avatar and saves the fields through User.updateInfo. */
class EditUserInfoTest : AppTest() {
    private fun open() = Robolectric.buildActivity(EditUserInfoActivity::class.java).setup().get()

    /**
     * Returns the intent the chosen sheet row started for a result, so tests can check its action
     * or answer it.
     */
    private fun EditUserInfoActivity.avatarOption(row: Int): Intent {
        findViewById<View>(R.id.avatarView).performClick()
        waitFor("sheet") { supportFragmentManager.fragments.any { it is AvatarOptions } }
        supportFragmentManager.fragments.filterIsInstance<AvatarOptions>().single().requireView().findViewById<View>(row).performClick()
        return shadowOf(this).nextStartedActivityForResult.intent
    }

    private fun EditUserInfoActivity.save() = findViewById<Toolbar>(R.id.toolbar).menu.getItem(0).actionView!!.performClick()

    /**
     * Reads user u5 from the server state under its lock.
     */
    private fun u5() = synchronized(Host.server) { Host.server.state().users["u5"]!! }

    @Test
    fun newAvatarAndNicknameSaved() {
        signIn("13800000005")
        // The form is opened only after InitializeInfo is cached.
        waitFor("init info") { InitializeInfo.self != null }
        val a = open()
        val pick = a.avatarOption(R.id.getPhotoRow)
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        // Copies a seeded image's bytes into the cache dir, so the picker result points at a real
        // file.
        val png = File(a.cacheDir, "me.png").apply { writeBytes(Host.server.state().files["seed/avatar_u2.png"]!!.bytes) }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        a.findViewById<EditText>(R.id.usernameField).setText("陈小")
        a.save()
        waitFor("user refreshed") { User.self?.nickName == "陈小" }
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast())
        // The head image is a new file under the server's files/ path, not the seed file, which
        // shows the image was uploaded.
        assertTrue(u5().headImage.startsWith(Host.server.rootUrl() + "files/") && !u5().headImage.contains("seed"))
        assertEquals(u5().headImage, User.self!!.headImage)
        // The introduction keeps its seeded value, since only the nickname changed.
        assertEquals("爱吃爱玩", u5().introduction)
    }

    @Test
    fun unchangedSendsNothingAndBackWithChangesAsks() {
        signIn("13800000005")
        val a = open()
        a.save()
        // Saving an unchanged form shows no dialog.
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, a.avatarOption(R.id.takePhotoRow).action)
        // With no edits, back finishes the activity at once.
        a.onBackPressed()
        assertTrue(a.isFinishing)

        // Turning the device with the sheet open recreates the screen; the sheet closes.
        val turned = Robolectric.buildActivity(EditUserInfoActivity::class.java).setup()
        turned.get().findViewById<View>(R.id.avatarView).performClick()
        waitFor("sheet") { turned.get().supportFragmentManager.fragments.any { it is AvatarOptions } }
        turned.recreate()
        waitFor("sheet closed") { turned.get().supportFragmentManager.fragments.none { it is AvatarOptions } }

        val b = open()
        b.findViewById<EditText>(R.id.descField).setText("新简介")
        b.onBackPressed()
        val ask = ShadowDialog.getLatestDialog() as ConfirmDialog
        // Confirming saves the edit and the activity stays open, and a second back, with nothing
        // left unsaved, finishes it.
        ask.findViewById<View>(R.id.positiveLabel)!!.performClick()
        waitFor("saved") { ShadowToast.getTextOfLatestToast() == "保存成功" }
        assertEquals("新简介", u5().introduction)
        assertFalse(b.isFinishing)
        b.onBackPressed()
        assertTrue(b.isFinishing)
    }
}
