package com.pelranor.app

import android.os.Looper
import androidx.preference.PreferenceManager
import backend.Backend
import com.pelranor.app.model.User
import com.pelranor.app.rest.CommonApi
import com.tencent.imsdk.stub.ImServer
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method

/**
 * Hosts the app as a device would: before App is created, the backend stand-in runs on 127.0.0.1
 * and the pelranor.baseUrl setting points Client at it; java.vm.name reads "Dalvik", as on a
 * device, so Retrofit hands its callbacks to the main looper.
 */
class AppRunner(klass: Class<*>) : RobolectricTestRunner(klass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        System.setProperty("java.vm.name", "Dalvik")
        sandbox.robolectricClassLoader.loadClass(Host::class.java.name).getMethod("start").invoke(null)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}

/** The backend and IM stand-ins of one sandbox, reset to their seed state before each test. */
object Host {
    private var backend: Backend? = null
    val server: Backend get() = backend!!

    @JvmStatic
    fun start() {
        val b = backend ?: Backend.start(0).also { backend = it }
        System.setProperty("pelranor.baseUrl", b.baseUrl())
        ImServer.reset()
        b.reset()
    }
}

@RunWith(AppRunner::class)
abstract class AppTest {
    val app: App get() = RuntimeEnvironment.getApplication() as App
    val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun forgetCachedUser() {
        // Kotlin objects outlive a test in the sandbox; the preferences behind them do not.
        User.self = null
    }

    /**
     * Waits for OkHttp's running calls (their threads are named after the URL), so that no reply
     * of this test reaches the next test's main looper.
     */
    @After
    fun settleNetwork() {
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end &&
            Thread.getAllStackTraces().keys.any { it.name.startsWith("OkHttp http") }) Thread.sleep(10)
    }

    /** Runs the main looper until [done] holds, letting the backend answer in between. */
    fun waitFor(what: String = "condition", timeoutMs: Long = 8000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(15)
        }
    }

    /** Signs [mobile] in through the app's own calls, storing what LoginActivity stores. */
    fun signIn(mobile: String): User {
        var sent = false
        CommonApi.requestValidateCode(mobile) { ok, _, _ -> sent = ok }
        waitFor("validate code") { sent }
        var stored = false
        User.login(mobile, Host.server.lastCode(mobile)!!) { ok, jo, _ ->
            if (ok) prefs.edit().putString("userId", jo!!["userId"].asString)
                .putString("token", jo["token"].asString)
                .putString("tokenPassword", jo["tokenPassword"].asString).commit()
            stored = ok
        }
        waitFor("sign-in") { stored }
        var refreshed = false
        User.refreshInfo { refreshed = it }
        waitFor("user info") { refreshed }
        return User.self!!
    }
}
