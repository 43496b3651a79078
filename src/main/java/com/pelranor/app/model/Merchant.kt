/*
 * Models a merchant returned by the server and wraps the REST calls about merchants. Companion
 * functions handle requests that are not tied to one instance: a nearby lookup, a join
 * application, an info fetch, a basic-info edit and a name search. Instance methods act on this
 * merchant. Each function builds a call from Client.api, enqueues it with a RetrofitCallback that
 * wraps the caller's lambda, and returns that call object. Equality and hashing use businessId
 * alone.
 */
package com.pelranor.app.model

import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.pelranor.app.rest.Client
import com.pelranor.app.rest.ListWrapper
import com.pelranor.app.rest.RetrofitCallback

class Merchant(
    val businessId: String,
    val name: String,
    var address: String,
    var detailedAddress: String,
    val longitude: Double,
    val latitude: Double,
    val insideEnvs: List<OssResource>,
    val outsideEnvs: List<OssResource>,
    var mobile: String,
    val auditStatus: Int,
    val userInfo: User,
    val serviceTags: List<ServiceTag>?,
    val businessTags: List<MerchantTag>?,
    val fansCount: Int?,
    val light: Int,
    var isFans: Boolean,
    var isFocus: Boolean
) {
    companion object {

        /**
         * The same longitude and latitude are sent both as the search point and as
         * user_longitude/user_latitude. All numbers are sent as text through toString, so a range
         * of 5f becomes "5.0".
         */
        fun nearbyList(
            businessTagId: String,
            longitude: Double,
            latitude: Double,
            range: Float,
            callback: (suc: Boolean, data: ListWrapper<Merchant>?, msg: String) -> Unit
        ) = Client.api
            .nearByMerchant(
                mapOf(
                    "longitude" to longitude.toString(), "latitude" to
                            latitude.toString(), "range" to range.toString(),
                    "business_tag_id" to businessTagId, "user_longitude" to
                            longitude.toString(), "user_latitude" to
                            latitude.toString()
                )
            ).apply {
                enqueue(RetrofitCallback(callback))
            }

        /**
         * The JSON body is passed through unchanged; a successful response carries no data, so the
         * callback receives a JsonNull or null.
         */
        fun applyJoin(
            jsonObject: JsonObject,
            callback: (suc: Boolean, data: JsonNull?, msg: String) -> Unit
        ) = Client.api
            .applyJoin(jsonObject)
            .apply { enqueue(RetrofitCallback(callback)) }

        fun getInfo(id: String, callback: (suc: Boolean, data: Merchant?, msg: String) -> Unit) =
            Client.api.getMerchantInfo(id).apply { enqueue(RetrofitCallback(callback)) }

        fun updateBasicInfo(
            jsonObject: JsonObject,
            callback: (suc: Boolean, data: JsonNull?, msg: String) -> Unit
        ) = Client.api.editMerchant(jsonObject).apply { enqueue(RetrofitCallback(callback)) }

        /**
         * The page size is fixed at 10 results per request, and page is sent as text.
         */
        fun search(
            name: String, page: Int,
            callback: (suc: Boolean, data: ListWrapper<Merchant>?, msg: String) -> Unit
        ) =
            Client.api.searchMerchant(
                mapOf(
                    "name" to name,
                    "page" to page.toString(),
                    "page_size" to "10"
                )
            ).apply {
                enqueue(RetrofitCallback(callback))
            }
    }

    /**
     * Although this is an instance method, it sends only the given jsonObject and adds nothing
     * from this merchant, such as businessId.
     */
    fun updateTags(
        jsonObject: JsonObject,
        callback: (suc: Boolean, data: JsonNull?, msg: String) -> Unit
    ) = Client.api.updateMerchantTags(jsonObject).apply { enqueue(RetrofitCallback(callback)) }

    /**
     * The request body is {"business_id": businessId}. This method does not change isFans or
     * isFocus; the callback only reports the outcome.
     */
    fun follow(callback: (suc: Boolean, data: JsonNull?, msg: String) -> Unit) = Client.api.followMerchant(
        JsonObject().apply {
            addProperty("business_id", businessId)
        }
    ).apply {
        enqueue(RetrofitCallback(callback))
    }

    /**
     * Sends the same body as follow, but to the unfollow endpoint.
     */
    fun unFollow(callback: (suc: Boolean, data: JsonNull?, msg: String) -> Unit) = Client.api.unFollowMerchant(
        JsonObject().apply {
            addProperty("business_id", businessId)
        }
    ).apply {
        enqueue(RetrofitCallback(callback))
    }

    class ServiceTag(val name:String)

    /**
     * Two Merchant objects with the same businessId are equal even when other fields such as
     * isFans differ. The javaClass check makes an instance of a subclass unequal.
     */
    override fun equals(other: Any?): Boolean
    {
        if (this === other)
        {
            return true
        }
        if (javaClass != other?.javaClass)
        {
            return false
        }

        other as Merchant

        if (businessId != other.businessId)
        {
            return false
        }

        return true
    }

    /**
     * Matches equals, so sets and maps treat merchants with the same businessId as one entry.
     */
    override fun hashCode(): Int
    {
        return businessId.hashCode()
    }
}
