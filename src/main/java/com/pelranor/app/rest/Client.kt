/*
 * Builds the single Api instance used by the app. Every request first passes an interceptor that
 * adds a camelize header and the stored token. The request and response are then logged with the
 * token redacted. When the server answers 401, OkHttp calls the authenticator. It refreshes the
 * token synchronously and retries the request, or opens LoginActivity if the refresh fails. A Gson
 * converter maps Booleans to 1/0 and Dates to "yyyy-MM-dd HH:mm:ss" strings.
 */
package com.pelranor.app.rest

import android.content.Intent
import android.text.format.DateFormat
import android.util.Log
import androidx.preference.PreferenceManager
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.pelranor.app.App
import com.pelranor.app.authenticate.LoginActivity
import com.pelranor.app.model.User
import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

object Client {
    /**
     * Can be overridden by a JVM system property. Otherwise the fixed URL is used, and it must end
     * in "/" for the relative paths in Api to resolve under it.
     */
    val BASE_URL: String = System.getProperty("pelranor.baseUrl") ?: "https://api.backend.example/api/"

    /**
     * Built on first access, so the OkHttp and Gson setup runs once, on whichever thread first
     * touches Client.api.
     */
    val api: Api by lazy {

        val builder = Retrofit.Builder().baseUrl(BASE_URL)

        val okHttpClient = OkHttpClient.Builder().apply {
            authenticator(object : Authenticator {
                // OkHttp calls this for 401 responses. It runs on the request's thread, so the
                // token refresh here must be synchronous.
                override fun authenticate(route: Route?, response: Response): Request? {
                    val token = User.refreshTokenSync()
                    Log.i("Authenticator", "new token received: ${token.isNotEmpty()}")
                    if (token.isEmpty()) {
                        App.self.startActivity(Intent(App.self, LoginActivity::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        })
                        // Returning null stops OkHttp from retrying, and the 401 response is
                        // handed to the caller's callback.
                        return null
                    }
                    // Returning a request makes OkHttp retry it, with the new token in place of the
                    // old one.
                    return response.request.newBuilder().header("token", token).build()
                }
            })
            connectTimeout(30, TimeUnit.SECONDS)
            readTimeout(90, TimeUnit.SECONDS)
            addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    val request = chain.request()
                    val requestBuilder = request.newBuilder()
                    // Headers are compared as an exact name/value pair. A request defaults to
                    // camelize 1 unless it already has camelize 0.
                    if (!request.headers.contains(Pair("camelize", "0"))) {
                        requestBuilder.addHeader("camelize", "1")
                    }
                    // The token is read from SharedPreferences on every request, so a saved new
                    // token applies to the next call without rebuilding the client.
                    PreferenceManager.getDefaultSharedPreferences(App.self)
                            .getString("token", null)?.let {
                        requestBuilder.addHeader("token", it)
                    }
                    return chain.proceed(requestBuilder.build())
                }
            })
            // Added after the header interceptor, so the logged request shows the added headers,
            // with the token value hidden.
            addInterceptor(HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.BODY
                redactHeader("token")
            })
        }

        builder.client(okHttpClient.build()).addConverterFactory(GsonConverterFactory.create(GsonBuilder()
                // Booleans travel as 1 / 0 on the wire
                .registerTypeAdapter(Boolean::class.java, object : TypeAdapter<Boolean>() {
                    // true is written as 1 and false as 0.
                    override fun write(out: JsonWriter?, value: Boolean?) {
                        if (value != null) {
                            if (value) out?.value(1L)
                            else out?.value(0L)
                        }
                    }

                    override fun read(reader: JsonReader?): Boolean {
                        // Only the number 1 reads as true. For example, 0 or 2 reads false, and a
                        // JSON literal true makes nextInt throw.
                        return reader!!.nextInt() == 1
                    }
                })
                .registerTypeAdapter(Date::class.java, object : TypeAdapter<Date>() {

                    override fun write(out: JsonWriter?, value: Date?) {
                        if (value != null && out != null) {
                            out.value(DateFormat.format("yyyy-MM-dd HH:mm:ss", value).toString())
                        }
                    }

                    override fun read(reader: JsonReader?): Date {
                        // Parsed in the device's default time zone. A new SimpleDateFormat is made
                        // per call because that class is not safe to share across threads.
                        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                        return sdf.parse(reader!!.nextString())
                    }
                })
                .create())).build()
                .create(Api::class.java)
    }
}
