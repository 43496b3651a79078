/*
 * Wraps Api calls used outside any single feature. Each method builds the request, enqueues it
 * asynchronously and returns the Call so the caller can cancel it. Results arrive in a (success,
 * data, message) callback. Most calls go through RetrofitCallback. The city list has its own
 * Callback because its response has no Result wrapper.
 */
package com.pelranor.app.rest

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.pelranor.app.model.AllCity
import com.pelranor.app.model.InitializeInfo
import com.pelranor.app.model.OssResource
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File

object CommonApi {

    fun requestValidateCode(mobile: String,
                            callback: (Boolean, JsonNull?, String?) -> Unit): Call<*> {
        val call = Client.api.validateCode(mobile)
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    fun uploadImages(images: List<String>,
                     callback: (Boolean, List<OssResource>?, String?) -> Unit): Call<*> {

        // Each path becomes a "file" part whose media type comes from the extension, so "a.png" is
        // sent as image/png.
        val parts = images.map {
            val file = File(it)
            MultipartBody.Part.createFormData("file",
                    file.name,
                    file.asRequestBody("image/${file.extension}".toMediaType()))
        }.toMutableList()
        // InitializeInfo.self must already be loaded. If it is null, the !! here throws before any
        // request is made.
        parts.add(MultipartBody.Part.createFormData("appid", InitializeInfo.self!!.ossOption.appId))
        parts.add(MultipartBody.Part.createFormData("appsecret",
                InitializeInfo.self!!.ossOption.appSecret))
        // The upload host comes from the OSS options, so this absolute URL, passed through @Url,
        // replaces BASE_URL for this call.
        val url = "${InitializeInfo.self?.ossOption?.domain}/oss/material/${InitializeInfo.self?.ossOption?.project}/uploadMaterial"
        val call = Client.api.uploadMultiImages(url, parts)
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    fun feedback(body: JsonObject,
                 callback: (Boolean, JsonNull?, String?) -> Unit): Call<*> {
        val call = Client.api.feedback(body)
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    fun loadReportType(callback: (Boolean, List<String>?, String?) -> Unit): Call<*> {
        val call = Client.api.loadReportType()
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    fun report(body: JsonObject,
               callback: (Boolean, JsonNull?, String?) -> Unit): Call<*> {
        // An empty "image" array is added when the caller sent none. A body that already has the
        // key is left unchanged.
        if (!body.has("image")) {
            body.add("image", JsonArray())
        }
        val call = Client.api.report(body)
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    fun loadAllCity(url: String, callback: (Boolean, List<AllCity>?, String?) -> Unit): Call<*> {
        val call = Client.api.allCityList(url)
        call.enqueue(object : Callback<List<AllCity>> {
            override fun onFailure(call: Call<List<AllCity>>, t: Throwable) {
                // A cancelled call reports nothing, so screens that cancel on close get no late
                // callback.
                if (call.isCanceled) return
                callback(false, null, t.localizedMessage ?: "")
            }

            override fun onResponse(call: Call<List<AllCity>>, response: Response<List<AllCity>>) {
                if (call.isCanceled) return
                if (response.isSuccessful) {
                    // A successful response with a null body invokes no callback at all.
                    response.body()?.let {
                        callback(true, it, "")
                    }
                    return
                }
                // A non-2xx status reports failure with an empty message.
                callback(false, null, "")
            }
        })

        return call
    }
}
