package com.pelranor.app.rest

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Adapts Retrofit's callback to a single lambda of success flag, data and message; a cancelled
 * call never reaches the lambda.
 */
class RetrofitCallback<T>(private val clientCallback: (success: Boolean, data: T?, msg: String) -> Unit) : Callback<Result<T>> {

    override fun onFailure(call: Call<Result<T>>, t: Throwable) {
        if (call.isCanceled) return
        clientCallback(false, null, t.localizedMessage ?: "")
    }

    override fun onResponse(call: Call<Result<T>>, response: Response<Result<T>>) {
        if (call.isCanceled) return
        if (response.isSuccessful) {
            // A successful response whose body or data is null invokes nothing.
            response.body()?.also { result ->
                result.data?.also { data ->
                    clientCallback(true, data, result.message)
                }
            }
        } else response.errorBody()?.run {
            string().also { errMsg ->
                try {
                    // The error body is read as a Result; if its JSON is malformed, the parser's
                    // message is passed instead, and if it is empty, the HTTP status message.
                    clientCallback(false, null, Gson().fromJson(errMsg, Result::class.java)?.message ?: response.message())
                } catch (e: JsonSyntaxException) {
                    clientCallback(false, null, e.localizedMessage)
                }
            }
        }
    }
}
