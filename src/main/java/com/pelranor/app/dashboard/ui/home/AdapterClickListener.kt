package com.pelranor.app.dashboard.ui.home

/**
 * Taps on a home feed row, handed to the host with the row's holder and item.
 */
interface AdapterClickListener {
    fun onMomentLikeItem(holder: MomentAdapter.MomentViewHolder, item: QueryMomentsResp.Moment)
    fun onMomentCommentItem(holder: MomentAdapter.MomentViewHolder, item: QueryMomentsResp.Moment)
    fun onMomentShareItem(holder: MomentAdapter.MomentViewHolder, item: QueryMomentsResp.Moment)
    fun onMomentMoreActionItem(holder: MomentAdapter.MomentViewHolder, item: QueryMomentsResp.Moment)
}
