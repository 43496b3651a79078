package com.pelranor.app.dashboard.ui.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.JsonNull
import com.pelranor.app.model.Moment

private const val PAGE_SIZE = 10

class MomentViewModel : ViewModel() {

    class QueryParam(val lat: Double, val lng: Double)

    // True when the next result replaces the list (a refresh), false when it is appended.
    var isRefresh = true

    private var page = 1
    private val moments = mutableListOf<QueryMomentsResp.Moment>()
    private val momentsLiveData = MutableLiveData<QueryMomentsResp>()

    fun getMomentsLiveData(): LiveData<QueryMomentsResp> = momentsLiveData

    fun loadData(param: QueryParam) {
        isRefresh = true
        load(param, 1)
    }

    fun loadMoreData(param: QueryParam) {
        isRefresh = false
        load(param, page + 1)
    }

    /**
     * Every answer is posted, a failure as a null list, so the view can end its indicators.
     */
    private fun load(param: QueryParam, page: Int) {
        val refresh = isRefresh
        Moment.load(mapOf(
                "page" to page.toString(),
                "page_size" to PAGE_SIZE.toString(),
                "latitude" to param.lat.toString(),
                "longitude" to param.lng.toString()
        )) { success, data, _ ->
            if (success && data != null && data.data.isEmpty()) {
                momentsLiveData.value = QueryMomentsResp(emptyList())
            } else if (success && data != null) {
                this.page = page
                if (refresh) moments.clear()
                moments += data.data.map { QueryMomentsResp.Moment(it) }
                momentsLiveData.value = QueryMomentsResp(moments.toList())
            } else {
                momentsLiveData.value = QueryMomentsResp(null)
            }
        }
    }

    /**
     * Lights the moment up, or off when it is already lit; on success the row is replaced so it
     * is redrawn with the new icon.
     */
    fun like(item: QueryMomentsResp.Moment) {
        val moment = item.moment
        val callback = { success: Boolean, _: JsonNull?, _: String ->
            if (success) {
                moment.isLike = !moment.isLike
                val index = moments.indexOf(item)
                if (index >= 0) {
                    moments[index] = QueryMomentsResp.Moment(moment)
                    momentsLiveData.value = QueryMomentsResp(moments.toList())
                }
            }
        }
        if (moment.isLike) moment.lightOff(callback) else moment.lightUp(callback)
    }
}
