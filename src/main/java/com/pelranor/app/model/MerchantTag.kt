/*
 * Describes a merchant tag by its name, logos, light list, map style id and reorder value. loadAll
 * fetches every tag and hands the list to the callback through RetrofitCallback.
 */
package com.pelranor.app.model

import com.pelranor.app.rest.Client
import com.pelranor.app.rest.RetrofitCallback

class MerchantTag(
    val name: String,
    val logo: String,
    val selectLogo: String,
    val light: List<Int>,
    val mapStyleId: String,
    val reorder: Int,
    val businessTagId: String
) {

    companion object {

        fun loadAll(callback: (suc: Boolean, data: List<MerchantTag>?, msg: String) -> Unit) =
            Client.api.getAllMerchantTags().apply {
                enqueue(RetrofitCallback(callback))
            }
    }

}
