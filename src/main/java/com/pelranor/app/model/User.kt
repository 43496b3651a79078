/*
 * Holds the user record and the server actions tied to users. The companion keeps the current user
 * as an in-memory copy of a JSON string stored under "user" in the default preferences. Login
 * state and tokens live apart from it, under "userId", "token" and "tokenPassword". Every network
 * method other than refreshTokenSync enqueues a Retrofit call through RetrofitCallback and returns
 * the Call so it can be cancelled. refreshInfo stores the fetched user into self, logout clears
 * it, and the instance methods page or edit follows and fans.
 */
package com.pelranor.app.model

import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.pelranor.app.App
import com.pelranor.app.rest.Client
import com.pelranor.app.rest.ListWrapper
import com.pelranor.app.rest.Result
import com.pelranor.app.rest.RetrofitCallback
import java.io.IOException
import retrofit2.Call

/**
 * Gson fills these fields from the stored JSON, so renaming a property changes which saved or
 * served key it maps to.
 */
class User(val userId: String, val nickName: String?, val mobile: String, val wxUnionid: String?, val sex: Int,
           val headImage: String?, val introduction: String?, val score: Int?, val birthday: String?,
           val location: String?, val businessInfo: Merchant?, val focusBusinessCount: Int?,
           var isFans: Boolean, var isFocus: Boolean) {
    companion object {
        private var _self: User? = null
        // Current user, cached in memory and persisted as JSON in the default preferences.
        var self: User?
            get() {
                // Preferences are read only while the memory copy is null; if the "user" key is
                // missing, every later read checks preferences again.
                if (_self == null) {
                    val prefs = PreferenceManager.getDefaultSharedPreferences(App.self)
                    prefs.getString("user", null)?.let {
                        _self = Gson().fromJson(it, User::class.java)
                    }
                }
                return _self
            }
            set(value) {
                // The memory copy is set before the write is queued, so a read straight after the
                // set already sees the new value.
                _self = value
                if (value == null) {
                    val prefs = PreferenceManager.getDefaultSharedPreferences(App.self)
                    prefs.edit {
                        remove("user")
                    }
                } else {
                    val prefs = PreferenceManager.getDefaultSharedPreferences(App.self)
                    prefs.edit {
                        putString("user", Gson().toJson(_self))
                    }
                }
            }
        /**
         * Login is judged by the "userId" key, not by self, so this can be true while self is
         * still null; in this file only refreshTokenSync writes that key.
         */
        val isLogin: Boolean
            get() = PreferenceManager.getDefaultSharedPreferences(App.self).getString("userId", null) != null
        val notLogin: Boolean
            get() = !isLogin
        /**
         * Both login overloads post to the same loginBy endpoint and differ only in "mode";
         * neither stores the result, which reaches the callback as raw JSON.
         */
        fun login(mobile: String, validCode: String, callback: (Boolean, JsonObject?, String) -> Unit): Call<*> {
            val data = JsonObject()
            data.addProperty("mobile", mobile)
            data.addProperty("validate_code", validCode)
            data.addProperty("mode", "mobileValidateCode")
            val call = Client.api.loginBy(data)
            call.enqueue(RetrofitCallback(callback))
            return call
        }

        fun login(code: String, callback: (Boolean, JsonObject?, String) -> Unit): Call<*> {
            val data = JsonObject()
            data.addProperty("weixin_code", code)
            data.addProperty("mode", "weixin")
            val call = Client.api.loginBy(data)
            call.enqueue(RetrofitCallback(callback))
            return call
        }

        fun refreshInfo(after: ((Boolean) -> Unit)? = null): Call<*> {
            val call = Client.api.userInfo()
            call.enqueue(RetrofitCallback { ok, data, _ ->
                if (ok) {
                    // Assigning through self persists the user as well as caching it.
                    self = data
                }
                after?.invoke(ok)
            })
            return call
        }

        @Throws(IOException::class)
        fun refreshTokenSync(): String {
            val data = JsonObject()
            val prefs = PreferenceManager.getDefaultSharedPreferences(App.self)
            data.addProperty("user_id", prefs.getString("userId", null))
            data.addProperty("token_password", prefs.getString("tokenPassword", null))
            data.addProperty("mode", "tokenPassword")
            // execute() blocks the calling thread, and network errors leave as IOException.
            val response = Client.api.refreshToken(data).execute()
            // A non-successful response returns the empty string and leaves the stored credentials
            // as they were.
            var token = ""
            if (response.isSuccessful) {
                // A successful response with no body or no data throws here.
                val json = response.body()!!.data!!
                val userId = json.get("userId").asString
                token = json.get("token").asString
                // If the reply has no tokenPassword, putString with null removes that key, so the
                // next refresh sends a null token_password.
                val tokenPassword = json.get("tokenPassword")?.asString
                prefs.edit {
                    putString("userId", userId)
                    putString("token", token)
                    putString("tokenPassword", tokenPassword)
                }
            }
            return token
        }

        fun updateInfo(jsonObject: JsonObject, callback: (Boolean, JsonNull?, String) -> Unit): Call<*> {
            val call = Client.api.updateUserInfo(jsonObject)
            call.enqueue(RetrofitCallback(callback))
            return call
        }
    }

    fun logout(callback: (Boolean, String) -> Unit): Call<*> {
        val call = Client.api.deleteToken()
        call.enqueue(RetrofitCallback { ok, _, msg ->
            if (ok) {
                // The user is cleared only when the server accepts the token deletion; the
                // callback runs in both cases.
                self = null
                App.self.logout()
            }
            callback(ok, msg)
        })
        return call
    }

    fun followList(page: Int, pageSize: Int, callback: (Boolean, ListWrapper<Merchant>?, String) -> Unit): Call<*> {
        // Page numbers go as strings, and user_id is this instance's id, which need not be the
        // current user.
        val call = Client.api.loadFollow(mapOf(
                "page" to page.toString(),
                "page_size" to pageSize.toString(),
                "user_id" to userId))
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    fun deleteFollow(businessId: String, callback: (Boolean, JsonNull?, String) -> Unit): Call<*> {
        val data = JsonObject()
        data.addProperty("business_id", businessId)
        val call = Client.api.deleteFollow(data)
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    fun fansList(page: Int, pageSize: Int, callback: (Boolean, ListWrapper<User>?, String) -> Unit): Call<*> {
        // businessInfo is dereferenced with !!, so calling this on a user without businessInfo
        // throws before any request is made.
        val call = Client.api.loadFans(mapOf(
                "page" to page.toString(),
                "page_size" to pageSize.toString(),
                "business_id" to businessInfo!!.businessId))
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    fun removeFans(userId: String, callback: (Boolean, JsonNull?, String) -> Unit): Call<*> {
        val data = JsonObject()
        data.addProperty("user_id", userId)
        val call = Client.api.removeFan(data)
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    fun blockFans(userId: String, callback: (Boolean, JsonNull?, String) -> Unit): Call<*> {
        val data = JsonObject()
        // Blocking sends the id under "black_user_id", while removeFans uses "user_id".
        data.addProperty("black_user_id", userId)
        val call = Client.api.blockFan(data)
        call.enqueue(RetrofitCallback(callback))
        return call
    }
}
