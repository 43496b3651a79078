/*
 * Collects written feedback with optional images or one video, uploads any media first, then posts
 * a JSON body of content and media URLs and closes the screen on success. The done button checks
 * the text length and shows a spinner. It then calls postFeedback either directly or from the
 * callback of CommonApi.uploadImages, once that callback has added an image or video array to
 * body. Because body lives as long as the activity, a retry after a failed post reuses media URLs
 * already stored and does not upload again. Each network call stays in calls until its callback
 * runs, and onDestroy cancels any still in the list.
 */
package com.pelranor.app.feedback

import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.pelranor.app.R
import com.pelranor.app.holder.showSpinIndicator
import com.pelranor.app.rest.CommonApi
import com.pelranor.app.view.ChooseImageVideoFragment
import com.kaopiz.kprogresshud.KProgressHUD
import com.luck.picture.lib.config.PictureMimeType
import kotlinx.android.synthetic.main.activity_feedback.*
import kotlin.io.createTempFile
import retrofit2.Call

class FeedbackActivity : AppCompatActivity() {

    /**
     * Looked up in onCreate from the layout's mediaFragment; its images list decides whether an
     * upload step runs before posting.
     */
    private lateinit var chooseImageVideoFragment: ChooseImageVideoFragment

    /**
     * Request body built up across clicks: content and the image or video array are each added
     * once and then kept for later attempts.
     */
    val body = JsonObject()

    // This screen's own calls in flight, so clearing or cancelling them leaves other screens' alone.
    private val calls = mutableListOf<Call<*>>()

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)

        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }

        chooseImageVideoFragment = supportFragmentManager.findFragmentById(R.id.mediaFragment) as ChooseImageVideoFragment

        contentField.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Recomputed after every edit from the field's current length, so typing 12
                // characters formats char_counter with 12.
                charCounterLabel.text = getString(R.string.char_counter, contentField.text.length)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        doneButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Content under 10 characters is rejected before any spinner or request, so 9
                // characters only shows the hint.
                if (contentField.text.length < 10) {
                    Toast.makeText(this@FeedbackActivity, R.string.feedback_hint, Toast.LENGTH_SHORT).show()
                    return
                }

                // The spinner is handed down so whichever callback ends the flow, upload failure
                // or post result, dismisses it.
                val hud = showSpinIndicator()
                if (chooseImageVideoFragment.images.isEmpty())
                    postFeedback(hud)
                else {
                    // If body already holds media URLs, an earlier upload succeeded, so only the
                    // post is retried.
                    if (!body.has("image") && !body.has("video")) {

                        val images = chooseImageVideoFragment.images
                        // Upload order matters: the selected files first, then any video cover, so
                        // results can be matched by position.
                        val paths = images.map { it.path }.toMutableList()
                        // for a video, also upload a generated thumbnail as its cover
                        if (PictureMimeType.isVideo(images.first().pictureType)) {
                            val thumbnail = ThumbnailUtils.createVideoThumbnail(
                                    images.first().path, MediaStore.Images.Thumbnails.MINI_KIND)
                            if (thumbnail != null) {
                                val temp = createTempFile(suffix = ".png")
                                temp.outputStream().use { thumbnail.compress(Bitmap.CompressFormat.PNG, 100, it) }
                                paths.add(temp.absolutePath)
                            }
                        }

                        val call = CommonApi.uploadImages(paths) { success, imageModels, message ->
                            if (success) {
                                if (imageModels != null) {
                                    // For a video the results list the video URL first and the
                                    // cover last; when no thumbnail was made there is one entry
                                    // and both URLs are the same.
                                    if (PictureMimeType.isVideo(images.first().pictureType)) {
                                        body.add("video", JsonArray().apply {
                                            add(JsonObject().apply {
                                                addProperty("video_url", imageModels.first().url)
                                                addProperty("cover_url", imageModels.last().url)
                                            })
                                        })
                                    } else {
                                        // Each uploaded image becomes its own object with a url
                                        // property, in the same order as the results.
                                        body.add("image", JsonArray().apply {
                                            for (image in imageModels) {
                                                add(JsonObject().apply {
                                                    addProperty("url", image.url)
                                                })
                                            }
                                        })
                                    }
                                    postFeedback(hud)
                                }
                            } else {
                                hud.dismiss()
                                Toast.makeText(this@FeedbackActivity, message, Toast.LENGTH_SHORT).show()
                            }
                            // This clears this screen's list.
                            calls.clear()
                        }
                        calls.add(call)
                    } else {
                        postFeedback(hud)
                    }
                }
            }
        })
    }

    override
    fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    fun postFeedback(hud : KProgressHUD) {
        // Content is stored only on the first post, so a later retry sends the text as it was
        // then.
        if (!body.has("content"))
            body.addProperty("content", contentField.text.toString())
        val call = CommonApi.feedback(body) { success, _, message ->
            hud.dismiss()
            if (success)
                finish()
            // The server message is shown whether or not the post succeeded; on success the screen
            // is also finished.
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            calls.clear()
        }
        calls.add(call)
    }

    override
    fun onDestroy() {
        super.onDestroy()
        // Cancels requests still in flight when the screen is destroyed, then empties this
        // screen's list.
        for (call in calls) call.cancel()
        calls.clear()
    }
}
