/*
 * Keeps the app id and signature in one cached instance, self, which is backed by the default
 * SharedPreferences, so the value survives restarts. The getter restores the instance from the
 * stored keys when the cached field is empty. The setter writes the value through to storage or
 * clears it. load fetches fresh values from the server and assigns self on success before calling
 * the caller's callback.
 */
package com.pelranor.app.model

import androidx.preference.PreferenceManager
import com.pelranor.app.App
import com.pelranor.app.rest.Client
import com.pelranor.app.rest.Result
import com.pelranor.app.rest.RetrofitCallback
import retrofit2.Call

class IMInfo(
    val appId: Int,
    val sig: String
) {
    companion object {
        public var self: IMInfo? = null
            get() {
                if (field == null) {
                    // -1 is the missing-key default, so if either key is absent or the stored id
                    // is -1, self stays null.
                    val appId = PreferenceManager.getDefaultSharedPreferences(App.self).getInt("IMAppId", -1)
                    if (appId != -1) {
                        val sig = PreferenceManager.getDefaultSharedPreferences(App.self).getString("IMSig", null)
                        if (sig != null) {
                            field = IMInfo(appId, sig)
                        }
                    }
                }
                return field
            }
            set(value) {
                field = value
                if (field == null) {
                    PreferenceManager.getDefaultSharedPreferences(App.self)
                        .edit()
                        .remove("IMAppId")
                        .remove("IMSig")
                        .apply()
                } else {
                    PreferenceManager.getDefaultSharedPreferences(App.self)
                        .edit()
                        .putInt("IMAppId", field!!.appId)
                        .putString("IMSig", field!!.sig)
                        .apply()
                }
            }

        fun load(callback: (isSuccess: Boolean, result: IMInfo?, msg: String?) -> Unit): Call<*> {
            val call: Call<Result<IMInfo>> = Client.api.loadIMInfo()
            call.enqueue(RetrofitCallback { success, result, msg ->
                if (success) {
                    // Assigned only on success. A successful but null result still clears the
                    // stored keys through the setter.
                    self = result
                }
                callback(success, result, msg)
            })
            return call
        }
    }
}
