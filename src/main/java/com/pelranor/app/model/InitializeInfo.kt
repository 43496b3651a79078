/*
 * Holds the app-wide startup configuration that the server returns, and caches it as JSON in the
 * default shared preferences under the "initializeInfo" key. On first access, the companion's self
 * property reads and parses that stored JSON. Its setter updates memory and then either removes or
 * rewrites the stored copy. load fetches fresh data through Client.api, stores it through self on
 * success, and then reports the success flag to an optional callback.
 */
package com.pelranor.app.model

import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.pelranor.app.App
import com.pelranor.app.rest.Client
import com.pelranor.app.rest.RetrofitCallback

class InitializeInfo(
    val weixinAppId: String,
    val appName: String,
    val ossOption: OssOption,
    val city: City,
    val light: Light
) {

    companion object {
        var self: InitializeInfo? = null
            get() {
                // Preferences are read only while the in-memory value is null, so when nothing is
                // stored, every access reads the preferences again.
                if (field == null) {
                    field = PreferenceManager
                        .getDefaultSharedPreferences(App.self)
                        .getString("initializeInfo", null)?.let {
                            Gson().fromJson(
                                it,
                                InitializeInfo::class.java
                            )
                        }
                }
                return field
            }
            set(value) {
                field = value
                if (value == null) {
                    PreferenceManager
                        .getDefaultSharedPreferences(App.self).edit().run {
                            remove("initializeInfo")
                            apply()
                        }
                } else {
                    PreferenceManager
                        .getDefaultSharedPreferences(App.self).edit().run {
                            // Reading self here goes through the getter, which returns the value
                            // just assigned to field, so the new value is what gets serialized.
                            putString("initializeInfo", Gson().toJson(self))
                            apply()
                        }
                }
            }


        fun load(after: ((Boolean) -> Unit)? = null) = Client.api.initialInfo().apply {
            enqueue(RetrofitCallback { suc, data, _ ->
                if (suc && data != null) {
                    self = data
                }

                // The callback runs on failure too; if suc is true but data is null, it receives
                // true while self stays unchanged.
                after?.invoke(suc)
            })
        }

    }

    data class City(val hotCity: List<SimpleCity>, val openCity: List<SimpleCity>, val allCity: String)
    data class Light(val dynamicLight: List<Int>)
    data class OssOption(
        val domain: String,
        val appId: String,
        val appSecret: String,
        val project: String
    )

}
