package com.pelranor.app.dashboard.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels

import com.pelranor.app.Config
import com.pelranor.app.R

import kotlinx.android.synthetic.main.fragment_home.*

private const val TAG = "HomeFragment"

class HomeFragment : Fragment() {

    private var momentListAdapter: MomentAdapter? = null

    private lateinit var queryParam: MomentViewModel.QueryParam

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both coordinates fall back to 0.0 when absent, but requireArguments() throws if the
        // fragment was created with no arguments bundle at all.
        val lat = requireArguments().getDouble(Config.kLatitude, 0.0)
        val lng = requireArguments().getDouble(Config.kLongitude, 0.0)
        queryParam = MomentViewModel.QueryParam(lat, lng)

        // viewModels() scopes the model to this fragment, so the refresh, load-more and like
        // callbacks below all share one instance and its LiveData.
        val viewModel: MomentViewModel by viewModels()
        alSMR.setOnLoadMoreListener {
            viewModel.loadMoreData(queryParam)
        }
        alSMR.setOnRefreshListener {
            viewModel.loadData(queryParam)
        }
        alSMR.setEnableAutoLoadMore(true)

        val listener = object : AdapterClickListener {
            override fun onMomentLikeItem(
                holder: MomentAdapter.MomentViewHolder,
                item: QueryMomentsResp.Moment
            ) {
                viewModel.like(item)
            }

            override fun onMomentCommentItem(
                holder: MomentAdapter.MomentViewHolder,
                item: QueryMomentsResp.Moment
            ) {
                holder.openComment()
            }

            override fun onMomentShareItem(
                holder: MomentAdapter.MomentViewHolder,
                item: QueryMomentsResp.Moment
            ) {
                // 分享
                holder.share()
            }

            override fun onMomentMoreActionItem(
                holder: MomentAdapter.MomentViewHolder,
                item: QueryMomentsResp.Moment
            ) {
                holder.moreAction()
            }
        }

        momentListAdapter = MomentAdapter(requireContext(), listener)

        momentListView.recyclerView.adapter = momentListAdapter

        // Observing with viewLifecycleOwner drops this observer when the view is destroyed, so it
        // never touches alSMR after that.
        viewModel.getMomentsLiveData()
            .observe(viewLifecycleOwner) {
                // A null or empty result still ends whichever indicator is running, so neither
                // spinner stays stuck; the adapter keeps its previous list.
                if (it.list.isNullOrEmpty()) {
                    if (alSMR.isLoading) {
                        alSMR.finishLoadMore()
                    }
                    if (alSMR.isRefreshing) {
                        alSMR.finishRefresh()
                    }
                } else {
                    viewModel.isRefresh = true
                    momentListAdapter?.submitList(it.list)
                    if (alSMR.isLoading) {
                        alSMR.finishLoadMore()
                    }
                    if (alSMR.isRefreshing) {
                        alSMR.finishRefresh()
                    }
                }
            }
        // The first load uses the same query as pull-to-refresh. The loading state is shown right
        // after the request starts.
        viewModel.loadData(queryParam)
        momentListView.showLoading()
    }

}
