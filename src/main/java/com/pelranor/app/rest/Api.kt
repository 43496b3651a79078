/*
 * Declares the Retrofit endpoints that Client.api implements. Relative paths resolve against
 * Client.BASE_URL. Most calls return a Result wrapper, using JsonNull where no payload comes back
 * and ListWrapper for paginated lists. Paging and search filters go through @QueryMap, so callers
 * choose the keys. Request bodies are raw JsonObjects that callers build.
 */
package com.pelranor.app.rest

import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.pelranor.app.model.AllCity
import com.pelranor.app.model.Comment
import com.pelranor.app.model.IMInfo
import com.pelranor.app.model.InitializeInfo
import com.pelranor.app.model.Merchant
import com.pelranor.app.model.MerchantTag
import com.pelranor.app.model.Moment
import com.pelranor.app.model.OssResource
import com.pelranor.app.model.User
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface Api {

    // region Common
    @GET("common/v1/init")
    fun initialInfo(): Call<Result<InitializeInfo>>

    /**
     * Returns the IM connection settings as an IMInfo.
     */
    @GET("common/v1/im")
    fun loadIMInfo(): Call<Result<IMInfo>>

    /**
     * Asks the backend to send a validation code to the given mobile number. Nothing comes back
     * but the Result status.
     */
    @GET("common/v1/validate_code")
    fun validateCode(@Query("mobile") mobile: String): Call<Result<JsonNull>>
    // endregion

    @POST("client/v1/token")
    fun loginBy(@Body json: JsonObject): Call<Result<JsonObject>>

    /**
     * Uses the same POST path as loginBy, so only the JSON body tells a login from a token
     * refresh.
     */
    @POST("client/v1/token")
    fun refreshToken(@Body json: JsonObject): Call<Result<JsonObject>>

    @POST("client/v1/feedback")
    fun feedback(@Body body: JsonObject): Call<Result<JsonNull>>

    @POST("client/v1/report")
    fun report(@Body json: JsonObject): Call<Result<JsonNull>>

    @GET("client/v1/report/type")
    fun loadReportType(): Call<Result<List<String>>>

    /**
     * Takes a full URL, not a path, and the response is a plain list with no Result wrapper, so
     * callers parse it separately.
     */
    @GET
    fun allCityList(@Url url: String): Call<List<AllCity>>

    // region User
    @GET("client/v1/user")
    fun userInfo(): Call<Result<User>>

    @PATCH("client/v1/user")
    fun updateUserInfo(@Body json: JsonObject): Call<Result<JsonNull>>
    // endregion

    @DELETE("client/v1/token")
    fun deleteToken(): Call<Result<JsonNull>>

    // region Merchant
    @GET("client/v1/business_tag")
    fun getAllMerchantTags(): Call<Result<List<MerchantTag>>>

    /**
     * Expects paging keys in the map and returns one ListWrapper page of users.
     */
    @GET("client/v1/business/fans/pagination")
    fun loadFans(@QueryMap queryMap: Map<String, String>): Call<Result<ListWrapper<User>>>

    @POST("client/v1/blacklist")
    fun blockFan(@Body body: JsonObject): Call<Result<JsonNull>>

    @HTTP(path = "client/v1/business/fans", hasBody = true, method = "DELETE")
    fun removeFan(@Body body: JsonObject): Call<Result<JsonNull>>

    @GET("client/v1/business/focus/pagination")
    fun loadFollow(@QueryMap queryMap: Map<String, String>): Call<Result<ListWrapper<Merchant>>>

    @GET("client/v1/business/pagination")
    fun searchMerchant(@QueryMap queryMap: Map<String, String>): Call<Result<ListWrapper<Merchant>>>

    @GET("client/v1/business")
    fun getMerchantInfo(@Query("business_id") id: String): Call<Result<Merchant>>

    @POST("client/v1/business/focus")
    fun followMerchant(@Body body: JsonObject): Call<Result<JsonNull>>

    @HTTP(path = "client/v1/business/focus", hasBody = true, method = "DELETE")
    fun unFollowMerchant(@Body body: JsonObject): Call<Result<JsonNull>>

    /**
     * Sends exactly the same request as unFollowMerchant: same method, path and body handling.
     */
    @HTTP(path = "client/v1/business/focus", hasBody = true, method = "DELETE")
    fun deleteFollow(@Body body: JsonObject): Call<Result<JsonNull>>

    @PATCH("client/v1/business/service_tags")
    fun updateMerchantTags(@Body json: JsonObject): Call<Result<JsonNull>>

    @PATCH("client/v1/business")
    fun editMerchant(@Body json: JsonObject): Call<Result<JsonNull>>

    /**
     * Takes location and range filters as free-form query keys and returns a ListWrapper page of
     * merchants.
     */
    @GET("client/v1/business/range")
    fun nearByMerchant(@QueryMap queryMap: Map<String, String>): Call<Result<ListWrapper<Merchant>>>

    @POST("client/v1/business")
    fun applyJoin(@Body json: JsonObject): Call<Result<JsonNull>>
    // endregion

    // region Moment
    @GET("client/v1/dynamic/pagination")
    fun loadMoment(@QueryMap map: Map<String, String>): Call<Result<ListWrapper<Moment>>>

    /**
     * Multipart upload to an absolute URL given at call time. The server replies with one
     * OssResource per stored file.
     */
    @Multipart
    @POST
    fun uploadMultiImages(@Url url: String, @Part files: List<MultipartBody.Part>): Call<Result<List<OssResource>>>

    @POST("client/v1/dynamic")
    fun publishMoment(@Body json: JsonObject): Call<Result<JsonNull>>

    @POST("client/v1/dynamic/like")
    fun lightUpMoment(@Body json: JsonObject): Call<Result<JsonNull>>

    /**
     * Undoes lightUpMoment with a DELETE that carries a body on the same path.
     */
    @HTTP(path = "client/v1/dynamic/like", hasBody = true, method = "DELETE")
    fun lightOffMoment(@Body json: JsonObject): Call<Result<JsonNull>>

    @GET("client/v1/dynamic/comment/pagination")
    fun loadComments(@QueryMap query: Map<String, String>): Call<Result<ListWrapper<Comment>>>

    @POST("client/v1/dynamic/comment")
    fun postComment(@Body json: JsonObject): Call<Result<JsonNull>>
    // endregion
}
