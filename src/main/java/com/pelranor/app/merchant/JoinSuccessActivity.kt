/*
 * Confirms an approved merchant application and offers a button that opens the user's own merchant
 * page.
 */
package com.pelranor.app.merchant

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.pelranor.app.R
import com.pelranor.app.model.User
import kotlinx.android.synthetic.main.activity_join_success.*

/**
 * Shown when the merchant application was approved (auditStatus 1).
 */
class JoinSuccessActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_join_success)
        setSupportActionBar(toolbar)
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }

        enterMerchantButton.setOnClickListener {
            startActivity(Intent(this, MerchantActivity::class.java).apply {
                // With no User.self or businessInfo, the extra is null.
                putExtra("merchantId", User.self?.businessInfo?.businessId)
            })
            // Finishing means Back from the merchant page does not return here.
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
