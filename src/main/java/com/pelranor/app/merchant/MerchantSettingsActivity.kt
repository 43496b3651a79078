/*
 * Sets up the merchant settings screen, using the toolbar as the action bar with a back-arrow up
 * button. Two text rows each launch a separate screen, one for editing merchant info and one for
 * editing tags. Nothing is read back from those screens.
 */
package com.pelranor.app.merchant

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.pelranor.app.R

class MerchantSettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_merchant_settings)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        // The up-button setup runs only when an action bar is present, so a missing one is skipped
        // rather than crashing.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }
        findViewById<TextView>(R.id.editInfoView).setOnClickListener {
            startActivity(
                Intent(
                    this,
                    EditMerchantInfoActivity::class.java
                )
            )
        }
        findViewById<TextView>(R.id.tagsView).setOnClickListener {
            startActivity(
                Intent(
                    this,
                    EditMerchantTagsActivity::class.java
                )
            )
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow acts like the back button, and the item is still passed to super, whose
        // result is returned.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

}
