/*
 * Checks rules that sit below the screens: how dates and booleans are read from JSON, which
 * headers every request carries, what RetrofitCallback reports for an error body it cannot parse,
 * and how the cached user, IM and init objects are rebuilt from preferences. One test runs its own
 * HttpServer on a free port to capture raw request headers. Another calls
 * RetrofitCallback.onResponse directly, with no network at all. The others go through the shared
 * backend.
 */
package com.pelranor.app

import com.google.gson.JsonNull
import com.pelranor.app.model.IMInfo
import com.pelranor.app.model.InitializeInfo
import com.pelranor.app.model.Moment
import com.pelranor.app.model.User
import com.pelranor.app.rest.Client
import com.pelranor.app.rest.RetrofitCallback
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Response
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Locale

/** The wire rules of Client and RetrofitCallback, and the preference caches the sign-in rests on. */
class ClientRulesTest : AppTest() {
    @Test
    fun booleansAndDatesAreRead() {
        signIn("13800000005")
        var moments: List<Moment>? = null
        // page?.data stays null on failure, so a failed load times out in waitFor.
        Moment.load(mapOf("business_id" to "b1")) { _, page, _ -> moments = page?.data }
        waitFor("moments") { moments != null }
        val byId = moments!!.associateBy { it.dynamicId }
        assertTrue(byId.getValue("d1").isLike)
        assertFalse(byId.getValue("d2").isLike)
        // The expected Date is parsed with the same pattern in the JVM's default time zone.
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse("2024-05-01 12:00:00"),
            byId.getValue("d1").createTime)
    }

    @Test
    fun requestsCarryCamelizeAndTheStoredToken() {
        val seen = mutableListOf<Headers>()
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The handler runs on the server's threads, so headers are added to seen under its lock.
        server.createContext("/") { ex ->
            synchronized(seen) { seen += ex.requestHeaders }
            // Content length 2 matches the two bytes of "[]" written next.
            ex.sendResponseHeaders(200, 2)
            ex.responseBody.write("[]".toByteArray())
            ex.close()
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/cities"
            // execute() is synchronous, so both requests are recorded before the asserts.
            Client.api.allCityList(url).execute()
            // commit() writes the token before the second request is built.
            prefs.edit().putString("token", "t-123").commit()
            Client.api.allCityList(url).execute()
        } finally {
            server.stop(0)
        }
        assertEquals("1", seen[0].getFirst("camelize"))
        // With no stored token the header is left out rather than sent empty.
        assertNull(seen[0].getFirst("token"))
        assertEquals("1", seen[1].getFirst("camelize"))
        assertEquals(listOf("t-123"), seen[1]["token"])
    }

    @Test
    fun malformedErrorBodyGivesTheParserMessage() {
        var got: Pair<Boolean, String>? = null
        // A 502 with an HTML body: the parser's error, which names the expected BEGIN_OBJECT,
        // becomes the message.
        RetrofitCallback<JsonNull> { ok, _, msg -> got = ok to msg }
            .onResponse(Client.api.deleteToken(), Response.error(502, "<html>Bad gateway</html>".toResponseBody()))
        assertFalse(got!!.first)
        assertTrue(got!!.second.contains("BEGIN_OBJECT"))
        RetrofitCallback<JsonNull> { ok, _, msg -> got = ok to msg }
            .onResponse(Client.api.deleteToken(), Response.error(502, "".toResponseBody()))
        assertEquals(false to "Response.error()", got)
    }

    @Test
    fun userImAndInitInfoAreCachedInPreferences() {
        signIn("13800000001")
        var im: IMInfo? = null
        IMInfo.load { _, info, _ -> im = info }
        // initializeInfo is written by a load this test does not start itself, so it is awaited
        // alongside the IM info.
        waitFor("IM info and init info") { im != null && prefs.contains("initializeInfo") }
        assertEquals(1400000001, prefs.getInt("IMAppId", -1))
        assertEquals(im!!.sig, prefs.getString("IMSig", null))
        // Takes a snapshot of the four raw values, clears the cached objects, and checks that
        // clearing also removed their keys from preferences.
        val keys = setOf("user", "IMAppId", "IMSig", "initializeInfo")
        val stored = prefs.all.filterKeys { it in keys }
        User.self = null
        IMInfo.self = null
        InitializeInfo.self = null
        assertTrue(keys.none(prefs::contains))
        // Restores the raw values, where IMAppId is the only Int. The getters below must rebuild
        // each object from preferences alone.
        prefs.edit().apply { stored.forEach { (k, v) -> if (v is Int) putInt(k, v) else putString(k, v as String) } }.commit()
        assertEquals("u1", User.self!!.userId)
        assertEquals(im!!.sig, IMInfo.self!!.sig)
        assertEquals("wx0000000000000001", InitializeInfo.self!!.weixinAppId)
    }
}
