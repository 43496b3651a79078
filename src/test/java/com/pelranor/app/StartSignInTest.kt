/*
 * Tests app start, SMS sign-in and WeChat sign-in against the backend held in Host.server, using
 * real activity setup and clicks. launchSignedOut is the shared check that a signed-out
 * MainActivity hands off to LoginActivity and does nothing else, and the WeChat test starts its
 * login screen from the intent it returns. Toasts are read back through ShadowToast. Time-bound
 * behaviour such as the SMS countdown is driven by advancing the main looper's clock rather than
 * by waiting.
 */
package com.pelranor.app

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.amap.api.maps.MapView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pelranor.app.authenticate.LoginActivity
import com.pelranor.app.dashboard.MainActivity
import com.pelranor.app.dashboard.ui.home.HomeFragment
import com.pelranor.app.dashboard.ui.mine.MineFragment
import com.pelranor.app.model.InitializeInfo
import com.pelranor.app.view.EmptyRecycleView
import com.pelranor.app.wxapi.WXEntryActivity
import com.tencent.imsdk.stub.ImServer
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/** Start, SMS sign-in and WeChat sign-in, run as a user runs them. */
class StartSignInTest : AppTest() {
    /**
     * Text of the latest toast, or null if none has been shown since the last ShadowToast.reset().
     */
    private val toast get() = ShadowToast.getTextOfLatestToast()?.toString()
    /**
     * Advances the main looper's clock by the given seconds and runs every delayed message due in
     * that span, which is how the countdown checks below move time.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** A signed-out launch: exactly one login wall with "restart", the main screen finishes, no request is sent. */
    private fun launchSignedOut(): Intent {
        val out = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val wall = shadowOf(out).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, wall.component!!.className)
        // Both conditions must hold: a wall without the restart flag, or a main screen left open
        // behind it, fails.
        assertTrue(wall.getBooleanExtra("restart", false) && out.isFinishing)
        // No fragment was attached, so no tab began loading data.
        assertTrue(out.supportFragmentManager.fragments.isEmpty())
        idle(1)
        // A further second of idling starts nothing more, such as a second login wall.
        assertNull(shadowOf(out).nextStartedActivity)
        return wall
    }

    @Test
    fun startShowsLoginWallThenTabs() {
        val style = File(app.getExternalFilesDir(null), "custom_style/style.data")
        // App's startup copies the bundled style.data asset into external files byte for byte.
        assertArrayEquals(app.assets.open("custom_style/style.data").readBytes(), style.readBytes())
        style.delete()
        app.onCreate()
        // After the copy is deleted, a second onCreate does not recreate it by the time onCreate
        // returns.
        assertFalse(style.exists())
        // Init info is cached in prefs as a string that contains this app id.
        waitFor("init info cached") { prefs.getString("initializeInfo", null)?.contains("wx0000000000000001") == true }
        launchSignedOut()
        signIn("13800000001")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = main.findViewById<BottomNavigationView>(R.id.navView)
        // The tabs must appear in exactly this order.
        assertEquals(listOf(R.id.navigation_home, R.id.navigation_follow, R.id.navigation_notifications, R.id.navigation_mine),
            (0 until nav.menu.size()).map { nav.menu.getItem(it).itemId })
        // Each tab fragment is tagged with its menu item id as a string, and home is attached
        // first.
        assertTrue(main.supportFragmentManager.findFragmentByTag(R.id.navigation_home.toString()) is HomeFragment)
        main.findViewById<View>(R.id.navigation_mine).performClick()
        assertEquals(R.id.navigation_mine, nav.selectedItemId)
        // The tap selects the item at once, but the fragment is attached later, hence the waitFor.
        waitFor("mine tab") { main.supportFragmentManager.findFragmentByTag(R.id.navigation_mine.toString()) is MineFragment }
    }

    @Test
    fun smsSignIn() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val mobile = login.findViewById<EditText>(R.id.mobileField)
        val code = login.findViewById<EditText>(R.id.validCodeField)
        val request = login.findViewById<Button>(R.id.requestCodeButton)
        val signIn = login.findViewById<Button>(R.id.loginButton)
        // The order of the checks is mobile first, then code: an empty form gets the mobile hint,
        // and a mobile with no code gets the code hint.
        signIn.performClick()
        assertEquals(login.getString(R.string.mobile_hint), toast)
        mobile.setText("13800000001")
        signIn.performClick()
        assertEquals(login.getString(R.string.sms_valid_code_hint), toast)
        // Neither failed click reached the server, since no token was issued.
        synchronized(Host.server) { assertTrue(Host.server.state().tokens.isEmpty()) }

        request.performClick()
        waitFor("code sent") { !request.isEnabled }
        // The label reads 60 or 59 seconds, depending on whether a tick has run before the check.
        assertTrue(request.text.toString() in listOf(59, 60).map { login.getString(R.string.request_code_count_down, it) })
        idle(59)
        // After 59 more seconds the button is still disabled; one more second, 60 in all, enables
        // it again with the plain get-code label.
        assertFalse(request.isEnabled)
        idle(1)
        assertTrue(request.isEnabled)
        assertEquals(login.getString(R.string.get_sms_code), request.text.toString())

        val sms = Host.server.lastCode("13800000001")!!
        // Chooses a wrong code that surely differs from the real one: 000000, unless that is the
        // code sent, in which case 111111.
        code.setText(if (sms == "000000") "111111" else "000000")
        signIn.performClick()
        // The server's error message is shown unchanged as a toast.
        waitFor("server message") { toast == "验证码错误" }
        code.setText(sms)
        signIn.performClick()
        waitFor("signed in") { prefs.getString("userId", null) == "u1" }
        // The token stored in prefs must map to u1 on the server, and the stored token password
        // must equal the server's.
        assertEquals("u1", synchronized(Host.server) { Host.server.state().tokens[prefs.getString("token", null)] })
        assertEquals(Host.server.tokenPasswordFor("u1"), prefs.getString("tokenPassword", null))
        val main = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // Main is started with CLEAR_TASK and NEW_TASK, so the login screen is not left beneath
        // it.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, main.flags)
        assertTrue(login.isFinishing)
        // IM login with the same user id follows a successful sign-in.
        waitFor("IM login") { ImServer.loginUser() == "u1" }
    }

    @Test
    fun wechatSignIn() {
        // Built from the wall intent, so the restart extra is present just as on a real signed-out
        // launch.
        val screen = Robolectric.buildActivity(LoginActivity::class.java, launchSignedOut()).setup()
        val login = screen.get()
        // Reading app.wxApi throws until WeChat registration has run, so a successful read is the
        // readiness signal.
        waitFor("WeChat registered") { runCatching { app.wxApi }.isSuccess }
        // The API object's private appId field must hold the app id from InitializeInfo.
        assertEquals(InitializeInfo.self!!.weixinAppId, ReflectionHelpers.getField<String>(app.wxApi, "appId"))
        login.findViewById<View>(R.id.loginByWechat).performClick()
        // No WeChat app is present here, so the tap ends in this toast.
        assertEquals(login.getString(R.string.wechat_not_installed), toast)

        // Denied and cancelled auth both toast login_failed and finish the entry screen; neither
        // sets WXEntryActivity.code.
        for (error in listOf(BaseResp.ErrCode.ERR_AUTH_DENIED, BaseResp.ErrCode.ERR_USER_CANCEL)) {
            ShadowToast.reset()
            val entry = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
            entry.onResp(SendAuth.Resp().apply { errCode = error })
            assertEquals(login.getString(R.string.login_failed), toast)
            assertTrue(entry.isFinishing)
        }
        assertNull(WXEntryActivity.code)

        // Tells the server that auth code wx-auth-1 belongs to union id wx_union_u5, which signs
        // in as u5 below.
        Host.server.weixinCode("wx-auth-1", "wx_union_u5")
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        entry.onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "wx-auth-1" })
        // ERR_OK leaves the code in the static WXEntryActivity.code.
        assertEquals("wx-auth-1", WXEntryActivity.code)
        // The login screen takes the code and clears it on its next resume, which pause().resume()
        // triggers; signing in then proceeds from that code.
        screen.pause().resume()
        assertNull(WXEntryActivity.code)
        waitFor("signed in") { prefs.getString("userId", null) == "u5" }
        val next = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(login.isFinishing)
        // homePermissions are granted before MainActivity is built from the started intent, so the
        // home map can locate the device.
        shadowOf(app).grantPermissions(*homePermissions)
        val home = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val map = home.findViewById<MapView>(R.id.mapView).map
        // Map markers carry the merchant id in their snippet.
        waitFor("merchants near the fix") { map.mapScreenMarkers.any { it.snippet == "b1" } }
        waitFor("feed rows") { home.findViewById<EmptyRecycleView>(R.id.momentListView).recyclerView.adapter!!.itemCount > 0 }
    }
}
