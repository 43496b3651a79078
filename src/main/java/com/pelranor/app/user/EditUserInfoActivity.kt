/*
 * Edits the current user's nickname, introduction and avatar, starting from the values in
 * User.self. A new avatar is chosen through the AvatarOptions sheet and a picture selector, then
 * previewed. Saving uploads that image first, if there is one, then sends all three fields in one
 * update request, with the steps chained through callbacks. The saved flag and hasDiff decide
 * whether leaving asks for confirmation, and every request is kept in calls so it can be cancelled
 * in onDestroy.
 */
package com.pelranor.app.user

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.bumptech.glide.Glide
import com.google.gson.JsonObject
import com.pelranor.app.R
import com.pelranor.app.dialog.ConfirmDialog
import com.pelranor.app.model.User
import com.pelranor.app.rest.CommonApi
import com.kaopiz.kprogresshud.KProgressHUD
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import de.hdodenhof.circleimageview.CircleImageView
import retrofit2.Call

private const val TAG = "EditUserInfoActivity"

class EditUserInfoActivity : AppCompatActivity() {

    /**
     * The cropped pick; after a successful upload its compressPath is replaced by the server URL,
     * which updateUserInfo sends as head_image.
     */
    private var newAvatar: LocalMedia? = null
    /**
     * Becomes true once any update response arrives, success or not; edits and new avatar picks
     * set it back to false.
     */
    private var saved: Boolean = false
    private val calls = mutableListOf<Call<*>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_user_info)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }

        // With no User.self the fields stay empty; the cover view is hidden only when an avatar
        // URL exists.
        User.self?.apply {
            findViewById<EditText>(R.id.usernameField).setText(nickName)
            findViewById<EditText>(R.id.descField).setText(introduction)
            if (!headImage.isNullOrEmpty()) {
                findViewById<ImageView>(R.id.picCoverView).visibility = View.GONE
                Glide.with(this@EditUserInfoActivity)
                    .load(headImage)
                    .into(findViewById<CircleImageView>(R.id.avatarView))
            }
        }

        // Both the avatar and its cover open the same picker, so a tap works whether or not the
        // cover is shown.
        findViewById<CircleImageView>(R.id.avatarView).setOnClickListener {
            pickAvatar()
        }
        findViewById<ImageView>(R.id.picCoverView).setOnClickListener {
            pickAvatar()
        }

        // Any edit clears saved, so the next back press checks hasDiff again.
        findViewById<EditText>(R.id.usernameField).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {
                saved = false
            }
        })
        findViewById<EditText>(R.id.descField).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {
                saved = false
            }
        })
    }

    private fun pickAvatar() {
        // The sheet passes true for camera and false for gallery; both paths crop to 1:1 and use
        // request code 16, which onActivityResult matches.
        AvatarOptions { takePhoto: Boolean ->
            if (takePhoto) {
                PictureSelector.create(this)
                    .openCamera(PictureMimeType.ofImage())
                    .enableCrop(true)
                    .withAspectRatio(1, 1)
                    .forResult(16)
            } else {
                PictureSelector.create(this)
                    .openGallery(PictureMimeType.ofImage())
                    .isCamera(false)
                    .enableCrop(true)
                    .withAspectRatio(1, 1)
                    .maxSelectNum(1)
                    .forResult(16)
            }
        }.show(supportFragmentManager, "")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or unrelated result leaves the previous newAvatar unchanged.
        if (RESULT_OK == resultCode && requestCode == 16) {
            saved = false
            // The gallery allows one selection, so the first result is the pick; its crop path is
            // shown as a preview.
            newAvatar = PictureSelector.obtainMultipleResult(data)?.first()
            Glide.with(this)
                .load(newAvatar!!.cutPath)
                .into(findViewById<CircleImageView>(R.id.avatarView))
        }
    }

    /**
     * If already saved, the back press is handled normally. If there are changes, the dialog's
     * confirm runs a save and keeps the screen open, while its other choice discards them. With no
     * changes, the screen closes.
     */
    override fun onBackPressed() {
        if (saved) super.onBackPressed()
        else if (hasDiff()) {
            ConfirmDialog(this, listener = { ok ->
                when (ok) {
                    true -> onClickSave()
                    else -> finish()
                }
            }).show()
        } else finish()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_edit_merchant_info, menu)
        menu?.apply {
            // The save control is the first item's action view, so it gets its own click listener.
            getItem(0).actionView?.setOnClickListener {
                onClickSave()
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Compares trimmed fields with User.self. A field of "Ann " matches nickname "Ann". A null
     * introduction counts as "", so an empty field is no change.
     */
    private fun hasDiff(): Boolean = newAvatar != null
            || User.self?.nickName != findViewById<EditText>(R.id.usernameField).text.toString().trim()
            || User.self?.introduction ?: "" != findViewById<EditText>(R.id.descField).text.toString().trim()

    private fun onClickSave() {
        // With nothing changed, saving does nothing and shows no progress.
        when (hasDiff()) {
            false -> {}
            else -> {
                val progress = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setSize(160, 160)
                    .setLabel(getString(R.string.please_wait))
                    .show()

                // Without a new avatar the update is sent directly; otherwise its crop path is
                // uploaded first and the first returned URL is used.
                when (newAvatar) {
                    null -> updateUserInfo(progress)
                    else -> calls.add(CommonApi.uploadImages(listOf(newAvatar!!.cutPath)) { success, data, msg ->
                        if (success) {
                            newAvatar?.compressPath = data?.firstOrNull()?.url
                            updateUserInfo(progress)
                        } else {
                            // On upload failure the update is never sent; the progress is closed
                            // and the message shown.
                            progress.dismiss()
                            Toast.makeText(this@EditUserInfoActivity, msg, Toast.LENGTH_SHORT).show()
                        }
                    })
                }
            }
        }
    }

    private fun updateUserInfo(hud: KProgressHUD) {
        val params = JsonObject()
        params.addProperty("nick_name", findViewById<EditText>(R.id.usernameField).text.toString().trim())
        // Keeps the existing avatar URL when no new image was picked.
        params.addProperty("head_image", if (newAvatar != null) newAvatar?.compressPath else User.self?.headImage)
        params.addProperty("introduction", findViewById<EditText>(R.id.descField).text.toString().trim())
        // Any response closes the progress, marks saved and shows the message; only success
        // refreshes User.
        calls.add(User.updateInfo(params) { success, _, msg ->
            hud.dismiss()
            saved = true
            if (success) User.refreshInfo()

            Toast.makeText(this@EditUserInfoActivity, msg, Toast.LENGTH_SHORT).show()
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar arrow follows the same confirm logic as the back key.
        if (android.R.id.home == item.itemId) onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        calls.forEach { it.cancel() }
    }
}
