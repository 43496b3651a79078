/*
 * Lets the current user edit the service tags of their business info. The container holds one
 * ServiceTagView per stored tag plus a trailing empty one, and touching the container adds another
 * empty field once the last one has text. Saving gathers the non-empty field texts into a JSON
 * array under "service_tags" and sends it through updateTags; on success it sets saved, refreshes
 * the user and finishes. Both the back key and the toolbar arrow go through onBackPressed, which
 * asks for confirmation when hasDiff reports changes. Requests are added to calls and cancelled in
 * onDestroy.
 */
package com.pelranor.app.merchant

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import androidx.core.view.get
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.pelranor.app.R
import com.pelranor.app.dialog.ConfirmDialog
import com.pelranor.app.holder.calls
import com.pelranor.app.holder.showSpinIndicator
import com.pelranor.app.model.User
import com.pelranor.app.view.ServiceTagView
import kotlinx.android.synthetic.main.activity_edit_merchant_tags.*

private const val TAG = "EditMerchantTags"

class EditMerchantTagsActivity : AppCompatActivity() {

    /**
     * Set only after a successful save, so onBackPressed can then leave without checking for
     * changes.
     */
    private var saved = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_merchant_tags)
        setSupportActionBar(toolbar)
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }

        // If User.self, businessInfo or serviceTags is null, the chain skips the loop and only the
        // empty trailing field is added.
        User.self?.businessInfo?.serviceTags?.forEach {
            container.addView(ServiceTagView(this).apply {
                text = it.name
            })
        }
        // Trailing empty field for typing a new tag; hasDiff subtracts one child to account for
        // it.
        container.addView(ServiceTagView(this))
        // Append a new empty tag field once the last one has been filled in
        container.setOnTouchListener { _, e ->
            if (e.action == MotionEvent.ACTION_DOWN) {
                val lastTag = container[container.childCount - 1] as ServiceTagView
                if (lastTag.text.isNotEmpty()) {
                    container.addView(ServiceTagView(this))
                }
            }
            // Returning false leaves the event unconsumed, so normal touch handling continues.
            false
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_edit_merchant_info, menu)
        // Save is bound to the action view of the first menu item rather than handled in
        // onOptionsItemSelected.
        menu?.getItem(0)?.run {
            actionView?.apply {
                setOnClickListener { onClickSave() }
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onBackPressed() {
        if (saved) {
            super.onBackPressed()
        } else if (hasDiff()) {
            // The dialog reports true to save first and false to leave without saving.
            ConfirmDialog(this) {
                if (it) onClickSave() else finish()
            }.show()
        } else {
            finish()
        }
    }

    private fun hasDiff(): Boolean {
        val count = User.self!!.businessInfo!!.serviceTags?.size ?: 0
        // Example: with 2 stored tags, 2 tag fields plus the empty trailing one make 3 children,
        // and 3 - 1 = 2 matches, so the texts are compared next. An extra field (4 children)
        // reports a change at once.
        if (count != container.childCount - 1) return true

        val newList = ArrayList<String>()
        container.children.forEach {
            val text = (it as ServiceTagView).text
            if (text.isNotEmpty()) {
                newList.add(text)
            }
        }

        // Both lists are joined with the default ", " separator, so ["a", "b"] becomes "a, b" and
        // order also counts as a change.
        val newTags = newList.joinToString()
        val oldTags = User.self!!.businessInfo!!.serviceTags?.joinToString {
            it.name
        } ?: ""
        return newTags != oldTags
    }

    private fun onClickSave() {
        val newTags = JsonArray()
        container.children.forEach {
            val text = (it as ServiceTagView).text
            if (text.isNotEmpty()) {
                val tag = JsonObject()
                tag.addProperty("name", text)
                newTags.add(tag)
            }
        }
        // When every field is empty, no request is sent and the screen stays open.
        if (newTags.size() > 0) {
            val bodyData = JsonObject().apply {
                add("service_tags", newTags)
            }
            val hud = showSpinIndicator()
            // The message toast is shown after both success and failure.
            calls += User.self!!.businessInfo!!.updateTags(bodyData) { success, _, msg ->
                hud.dismiss()
                if (success) {
                    saved = true
                    User.refreshInfo()
                    finish()
                }
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar arrow uses the same unsaved-changes check as the back key.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()

        calls.forEach { it.cancel() }
    }

}
