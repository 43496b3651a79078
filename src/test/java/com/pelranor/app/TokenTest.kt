/*
 * Checks session upkeep against Host.server. When the server expires a token, a request is retried
 * with a refreshed token; if the refresh cannot succeed, the request fails into the login screen.
 * Sign-out from settings must clear the session both in prefs and on the server.
 */
package com.pelranor.app

import android.content.Intent
import android.view.View
import com.pelranor.app.authenticate.LoginActivity
import com.pelranor.app.model.Merchant
import com.pelranor.app.model.User
import com.pelranor.app.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Token refresh on a 401, and sign-out. */
class TokenTest : AppTest() {
    /**
     * The user id the server maps this token to, or null once the server has dropped the token.
     */
    private fun owner(token: String?) = synchronized(Host.server) { Host.server.state().tokens[token] }

    /**
     * Runs Merchant.getInfo for b1, blocks until the callback fires, and returns its ok flag and
     * message.
     */
    private fun merchantInfo(): Pair<Boolean, String> {
        var result: Pair<Boolean, String>? = null
        Merchant.getInfo("b1") { ok, _, msg -> result = ok to msg }
        waitFor("merchant info") { result != null }
        return result!!
    }

    @Test
    fun expiredTokenIsRefreshedOrLeadsToLogin() {
        signIn("13800000005")
        val old = prefs.getString("token", null)
        Host.server.expireToken("u5")
        // After the first expiry, the client refreshes using the stored token password and
        // retries, so the call succeeds with a new token that maps to u5 and no activity is
        // started.
        assertTrue(merchantInfo().first)
        val token = prefs.getString("token", null)
        assertNotEquals(old, token)
        assertEquals("u5", owner(token))
        assertNull(shadowOf(app).nextStartedActivity)

        Host.server.expireToken("u5")
        // With a wrong token password the refresh fails: the callback gets false and the re-login
        // message, and LoginActivity is started from the application context.
        prefs.edit().putString("tokenPassword", "stale").commit()
        assertEquals(false to "登录已失效，请重新登录", merchantInfo())
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun signOutClearsUserAndOpensLogin() {
        signIn("13800000001")
        val token = prefs.getString("token", null)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.logoutButton).performClick()
        waitFor("signed out") { settings.isFinishing }
        assertTrue(User.notLogin)
        assertNull(User.self)
        // All three session keys are removed from prefs.
        assertFalse(listOf("token", "tokenPassword", "user").any(prefs::contains))
        // The server has forgotten both the token and u1's token password.
        assertNull(owner(token))
        assertNull(Host.server.tokenPasswordFor("u1"))
        val wall = shadowOf(settings).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, wall.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, wall.flags)
        assertTrue(wall.getBooleanExtra("restart", false))
    }
}
