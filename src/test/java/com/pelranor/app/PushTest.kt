package com.pelranor.app

import android.content.Intent
import com.pelranor.app.dashboard.MainActivity
import com.tencent.imsdk.stub.ImServer
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.io.Serializable

class PushTest : AppTest() {
    private fun receive(extra: String, message: Serializable) {
        app.sendBroadcast(Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(app.packageName).putExtra(extra, message))
        waitFor { true }
    }

    /** On a Xiaomi device the regId becomes the IM offline push token; a tap opens MainActivity. */
    @Test
    fun xiaomiRegIdGoesToImAndTapOpensMain() {
        ShadowBuild.setBrand("Xiaomi")
        val me = signInWithIm("13800000001")
        waitFor("push registered") { prefs.getBoolean("XMRegDone", false) }
        assertEquals(prefs.getString("XMRegID", null)!!, ImServer.pushToken(me).token)

        receive(PushMessageReceiver.EXTRA_CLICKED_MESSAGE, MiPushMessage("新消息"))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    /** Results before IM login or with a failure code are dropped; a stored regId is registered at login. */
    @Test
    fun ignoresEarlyOrFailedResultsAndRetriesStoredRegId() {
        // Sent signed out, so that App's own start cannot have logged IM in yet.
        receive(PushMessageReceiver.EXTRA_COMMAND_MESSAGE, MiPushCommandMessage("register", 0, listOf("early")))
        assertNull(prefs.getString("XMRegID", null))
        signIn("13800000001")

        prefs.edit().putString("XMRegID", "stored").commit()
        app.initialIMAndLogin()
        waitFor("stored regId") { prefs.getBoolean("XMRegDone", false) }
        receive(PushMessageReceiver.EXTRA_COMMAND_MESSAGE, MiPushCommandMessage("register", 70000001, listOf("failed")))
        assertEquals("stored", ImServer.pushToken("u1").token)
        assertEquals("stored", prefs.getString("XMRegID", null))
    }

    /** Logged in to IM before any regId is stored: the retry timer registers one stored later. */
    @Test
    fun timerRegistersARegIdStoredAfterLogin() {
        signInWithIm("13800000001")
        waitFor("retry timer") { app.countDownTimer != null }
        prefs.edit().putString("XMRegID", "later").commit()
        shadowOf(app.countDownTimer).invokeTick(0)
        waitFor("registered") { prefs.getBoolean("XMRegDone", false) }
        assertEquals("later", ImServer.pushToken("u1").token)
    }
}
