/*
 * Settings screen whose one action is signing out. The logout call shows a spinner that cannot be
 * dismissed until the server answers; on success the login screen starts a fresh task, and on
 * failure the server's message is toasted. The request is held in calls so onDestroy can cancel
 * it.
 */
package com.pelranor.app.settings

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.pelranor.app.R
import com.pelranor.app.authenticate.LoginActivity
import com.pelranor.app.holder.calls
import com.pelranor.app.holder.showSpinIndicator
import com.pelranor.app.model.User
import kotlinx.android.synthetic.main.activity_settings.*

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setSupportActionBar(toolbar)
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }

        // Signing out returns to the login wall with the task cleared, so Back cannot reach the
        // signed-in screens.
        logoutButton.setOnClickListener {
            // Not cancellable, so the user cannot act while the logout is pending.
            val hud = showSpinIndicator(cancellable = false)
            // User.self!! throws if nobody is signed in.
            User.self!!.logout { ok, msg ->
                hud.dismiss()
                if (ok) {
                    startActivity(Intent(this, LoginActivity::class.java).apply {
                        putExtra("restart", true)
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    })
                    finish()
                } else {
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                }
                // Runs after either outcome, so calls holds only a request still waiting.
                calls.clear()
            }.also(calls::add)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels a logout that is still running when the screen is destroyed.
        calls.forEach { it.cancel() }
        calls.clear()
    }
}
