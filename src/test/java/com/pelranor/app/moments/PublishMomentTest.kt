/*
 * Signs in as merchant 13800000001, opens PublishMomentActivity, and picks media by answering the
 * picker intent with a ClipData of file URIs. It then publishes through the toolbar action and
 * finds the stored moment in the backend by its text. One test checks the refusals for empty and
 * blank text, then that the trimmed text and both uploaded pictures are stored and the screen
 * closes. The other registers video metadata and a frame with Robolectric's MediaMetadataRetriever
 * shadow, leaves with back, and confirms. It checks that the stored video and cover URLs keep
 * their .mp4 and .png names.
 */
package com.pelranor.app.moments

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.pelranor.app.AppTest
import com.pelranor.app.Host
import com.pelranor.app.R
import com.pelranor.app.dialog.ConfirmDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Text with pictures or a video and its cover, uploaded and published by merchant 林记面馆. */
class PublishMomentTest : AppTest() {
    /**
     * Reads under the server's monitor and returns the first stored moment with exactly this
     * content, or null while none exists yet.
     */
    private fun published(text: String): Backend.MomentRec? =
        synchronized(Host.server) { Host.server.state().moments.values.firstOrNull { it.content == text } }

    /**
     * Each read makes a new 8×8 bitmap.
     */
    private val bitmap get() = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)

    /**
     * PNG bytes are written whatever the extension, so clip.mp4 holds an image too; only the
     * registered metadata makes it read as a video.
     */
    private fun file(name: String) = File(app.cacheDir, name).apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }

    private fun open(vararg picks: File): Activity {
        signIn("13800000001")
        val screen = Robolectric.buildActivity(PublishMomentActivity::class.java).setup().get()
        idle()
        // Tapping the first media cell starts the picker for a result, and the next lines answer
        // that started intent.
        screen.findViewById<RecyclerView>(R.id.mediaGrid).row(0).click(R.id.mediaImage)
        // The first URI has to create the ClipData, and any further picks are added as items in
        // order.
        val clip = ClipData.newRawUri("", Uri.fromFile(picks[0]))
        picks.drop(1).forEach { clip.addItem(ClipData.Item(Uri.fromFile(it))) }
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        return screen
    }

    /**
     * Publish is the action view of the toolbar's first menu item.
     */
    private fun Activity.publish() = findViewById<Toolbar>(R.id.toolbar).menu.getItem(0).actionView!!.performClick()

    @Test
    fun publishesPictures() {
        val screen = open(file("a.png"), file("b.png"))
        screen.publish()
        // With no text entered, the refusal comes from the app's own string resource.
        assertEquals(screen.getString(R.string.moment_miss_content), ShadowToast.getTextOfLatestToast())
        screen.findViewById<EditText>(R.id.contentField).setText("   ")
        screen.publish()
        // This text is the backend's refusal for content that is empty after trimming.
        waitFor("spaces refused") { ShadowToast.getTextOfLatestToast() == "请输入动态内容" }
        screen.findViewById<EditText>(R.id.contentField).setText(" 新菜上线 ")
        screen.publish()
        waitFor("published") { published("新菜上线") != null }
        val moment = published("新菜上线")!!
        // Both picked files were uploaded before publishing, since the stored images are the
        // server's /files/ URLs.
        assertTrue(moment.businessId == "b1" && moment.images.size == 2 && moment.images.all { "/files/" in it })
        // Each poll idles 500 ms, so the closing step has time to run.
        waitFor("closed") { idle(500); screen.isFinishing }
    }

    @Test
    fun backAsksToSaveAVideo() {
        val video = file("clip.mp4")
        // Width, height and a 2000 ms duration are registered for this file path, so the app can
        // read them as video metadata.
        listOf(METADATA_KEY_VIDEO_WIDTH to "8", METADATA_KEY_VIDEO_HEIGHT to "8", METADATA_KEY_DURATION to "2000")
            .forEach { ShadowMediaMetadataRetriever.addMetadata(video.path, it.first, it.second) }
        // The frame sits at time 1,000,000, which is 1 s in the microseconds that
        // MediaMetadataRetriever uses for frame times.
        ShadowMediaMetadataRetriever.addFrame(video.path, 1_000_000, bitmap)
        val screen = open(video)
        screen.findViewById<EditText>(R.id.contentField).setText("短片")
        // Back with unsent text opens a ConfirmDialog, and its positive button publishes.
        screen.onBackPressed()
        (ShadowDialog.getLatestDialog() as ConfirmDialog).findViewById<View>(R.id.positiveLabel)!!.performClick()
        waitFor("published") { published("短片") != null }
        val clip = published("短片")!!.videos.single()
        // The upload keeps each file's name in its URL, so the video keeps .mp4 and the generated
        // cover keeps .png.
        assertTrue(clip.videoUrl.endsWith(".mp4") && clip.coverUrl.endsWith(".png"))
    }
}
