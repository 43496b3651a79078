/*
 * Signs in, waits for InitializeInfo.self and then drives FeedbackActivity. A done click with no
 * text must only toast the hint. After that, an image is picked through the media grid and the
 * text is filled in. The picked file is a seed PNG copied from the server's files into cacheDir
 * and handed back as the picker's result. The one feedback Host.server records must carry the
 * text, the user id and a single image whose URL ends in the file's name.
 */
package com.pelranor.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.pelranor.app.feedback.FeedbackActivity
import com.pelranor.app.model.InitializeInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Feedback text and a picked image are uploaded and posted; empty text only toasts. */
class FeedbackTest : AppTest() {
    @Test
    fun feedbackWithImagePosted() {
        signIn("13800000005")
        // The activity is built only once InitializeInfo.self is set, so it starts with that info
        // already present.
        waitFor("init info") { InitializeInfo.self != null }
        val a = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        val done = a.findViewById<View>(R.id.doneButton)
        done.performClick()
        assertEquals(a.getString(R.string.feedback_hint), ShadowToast.getTextOfLatestToast())

        val grid = a.findViewById<RecyclerView>(R.id.mediaFragment)
        // The grid starts with one add cell, and clicking its image starts a picker activity for a
        // result.
        waitFor("add cell") { grid.childCount == 1 }
        grid.getChildAt(0).findViewById<View>(R.id.mediaImage).performClick()
        val pick = shadowOf(a).nextStartedActivityForResult.intent
        val png = File(a.cacheDir, "shop.png").apply { writeBytes(Host.server.state().files["seed/photo_1.png"]!!.bytes) }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        a.findViewById<EditText>(R.id.contentField).setText("地图上的店铺位置不准确")
        done.performClick()
        waitFor("posted") { a.isFinishing }
        // The server state is read under the server's lock, as elsewhere in these tests, so the
        // feedback list is not read in the middle of another access.
        synchronized(Host.server) {
            val sent = Host.server.state().feedbacks.single()
            assertEquals("地图上的店铺位置不准确", sent["content"].asString)
            assertEquals("u5", sent["user_id"].asString)
            assertTrue(sent["image"].asJsonArray.single().asJsonObject["url"].asString.endsWith("/shop.png"))
        }
    }
}
