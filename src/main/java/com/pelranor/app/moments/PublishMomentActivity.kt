/*
 * Lets the user write a moment with optional images or a video and publish it. onClickSave checks
 * the text, then either publishes at once or uploads the media first. The upload callback writes
 * "image" or "video" entries into the shared JsonObject body and then calls postMoment, which adds
 * the content and publishes. Each network call goes into calls so onDestroy can cancel it.
 * Pressing back with unsaved text or media asks whether to save first.
 */
package com.pelranor.app.moments

import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.pelranor.app.R
import com.pelranor.app.dialog.ConfirmDialog
import com.pelranor.app.holder.calls
import com.pelranor.app.holder.showSpinIndicator
import com.pelranor.app.holder.showSuccessIndicator
import com.pelranor.app.model.Moment
import com.pelranor.app.rest.CommonApi
import com.pelranor.app.view.ChooseImageVideoFragment
import com.kaopiz.kprogresshud.KProgressHUD
import com.luck.picture.lib.config.PictureMimeType
import java.io.File
import java.io.FileOutputStream

class PublishMomentActivity : AppCompatActivity() {
    private var saved = false
    private lateinit var chooseImageVideoFragment: ChooseImageVideoFragment
    /**
     * Kept for the life of the activity, so media fields set by one attempt stay for the next.
     */
    private val body = JsonObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_publish_moment)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }
        chooseImageVideoFragment = ChooseImageVideoFragment()
        supportFragmentManager.beginTransaction().replace(R.id.container, chooseImageVideoFragment).commit()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_reply_comment, menu)
        menu?.getItem(0)?.actionView?.setOnClickListener {
            onClickSave()
        }
        return super.onCreateOptionsMenu(menu)
    }

    private fun onClickSave() {
        if (validContent()) {
            val hud = showSpinIndicator()
            val images = chooseImageVideoFragment.images
            // With no media the moment is posted at once. If body already holds media from an
            // earlier successful upload, for example after a failed publish, it is posted again
            // without uploading a second time.
            if (images.isEmpty()) {
                postMoment(hud)
            } else if (body.has("image") || body.has("video")) {
                postMoment(hud)
            } else {
                val list = images.map { it.path }.toMutableList()
                // Only the first item decides whether the whole selection is treated as a video.
                val isVideo = PictureMimeType.isVideo(images.first().pictureType)
                if (isVideo) {
                    // The thumbnail is added at the end of the upload list, so for a video the
                    // last returned URL is the cover.
                    val bitmap = ThumbnailUtils.createVideoThumbnail(images.first().path, MediaStore.Images.Thumbnails.MINI_KIND)
                    if (bitmap != null) {
                        val tmpPng = File.createTempFile("tmp", ".png")
                        FileOutputStream(tmpPng).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        list.add(tmpPng.absolutePath)
                    }
                }
                val call = CommonApi.uploadImages(list) { success, data, message ->
                    if (success) {
                        if (data != null) {
                            if (PictureMimeType.isVideo(images.first().pictureType)) {
                                val array = JsonArray()
                                val obj = JsonObject()
                                obj.addProperty("video_url", data.first().url)
                                // For list [video, cover], data.first() is the video and
                                // data.last() is the cover. If the thumbnail came back null, the
                                // list holds only the video, so both fields get the same URL.
                                obj.addProperty("cover_url", data.last().url)
                                array.add(obj)
                                body.add("video", array)
                            } else {
                                val array = JsonArray()
                                data.forEach {
                                    val obj = JsonObject()
                                    obj.addProperty("url", it.url)
                                    array.add(obj)
                                }
                                body.add("image", array)
                            }
                            postMoment(hud)
                        }
                    } else {

                        hud.dismiss()
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                    }
                }
                // Tracked so onDestroy can cancel the upload if the screen closes first.
                calls.add(call)
            }
        }
    }


    private fun postMoment(hud: KProgressHUD) {
        // Content is taken from the field on every attempt, so a retry sends the edited text.
        val content = findViewById<EditText>(R.id.contentField).text.toString()
        body.addProperty("content", content.trim())
        // The spinner from onClickSave is dismissed here whatever the result, so this is the end
        // of one save attempt.
        val call = Moment.publish(body) { success, _, message ->
            hud.dismiss()
            if (success) {
                val successIndicator = showSuccessIndicator()
                // The field view is used only to post the delayed task, which shows success for
                // 2000 ms and then closes the screen.
                findViewById<EditText>(R.id.contentField).postDelayed({
                    successIndicator.dismiss()
                    finish()
                }, 2000)
            } else {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            }
            // The publish has finished, so every tracked call, including the upload, is dropped
            // from the list.
            calls.clear()
        }
        calls.add(call)
    }

    private fun validContent(): Boolean {
        val contentField = findViewById<EditText>(R.id.contentField)
        // Only the untrimmed text is checked; selected media alone does not pass.
        if (contentField.text.isEmpty()) {
            Toast.makeText(this, R.string.moment_miss_content, Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    override fun onBackPressed() {
        if (saved) {
            super.onBackPressed()
        } else {
            if (hasDiff()) {
                // Confirming runs the normal save path, including its content check. Declining
                // closes the screen and drops the draft.
                ConfirmDialog(this) { confirmed ->
                    if (confirmed) {
                        onClickSave()
                    } else {
                        finish()
                    }
                }.show()
            } else {
                finish()
            }
        }
    }

    private fun hasDiff(): Boolean {
        // Any selected media or any typed text counts as unsaved work.
        if (chooseImageVideoFragment.images.isNotEmpty()) {
            return true
        }
        val contentField = findViewById<EditText>(R.id.contentField)
        if (contentField.text.isNotEmpty()) {
            return true
        }
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar up arrow goes through the same unsaved-work check as the back key.
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels every upload or publish call still tracked when the activity is destroyed.
        calls.forEach {
            it.cancel()
        }
        calls.clear()
    }
}
