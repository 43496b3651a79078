/*
 * Shows a scrollable, pull-to-refresh list of moments that grows in pages, held in one shared list
 * that MomentAdapter renders. onCreate builds the adapter and wires its click callbacks to media
 * preview, toggling the light state, and opening the comment or merchant screens. onViewCreated
 * sets up the RecyclerView and refresh layout and loads the first page; loadMoment then requests
 * the current page, appends the results and advances the page counter. Every request is added to
 * calls so that onDestroy can cancel the ones still pending.
 */
package com.pelranor.app.dashboard.ui.follow

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.blankj.utilcode.util.ConvertUtils
import com.pelranor.app.R
import com.pelranor.app.holder.calls
import com.pelranor.app.holder.showSpinIndicator
import com.pelranor.app.merchant.AllCommentActivity
import com.pelranor.app.merchant.MerchantActivity
import com.pelranor.app.merchant.adapter.MomentAdapter
import com.pelranor.app.model.Moment
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.entity.LocalMedia
import kotlinx.android.synthetic.main.fragment_follow.*

class FollowFragment : Fragment() {

    // Total count reported by the server, compared with moments.size to decide whether more pages
    // remain.
    private var totalMoment: Int = 0
    // Next page to request, starting at 1; a successful load increments it and a refresh resets
    // it.
    private var page: Int = 1
    // This same list instance is given to the adapter, so it is changed in place and each change
    // is followed by an adapter notification.
    private val moments = mutableListOf<Moment>()

    private lateinit var momentAdapter: MomentAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built in onCreate, before any view exists, so the adapter is ready when onViewCreated
        // attaches it.
        momentAdapter = MomentAdapter(requireContext(), moments).apply {
            onClickImage = { index, moment ->
                when {
                    // Video is checked first, so a moment with both a video and images plays only
                    // its first video.
                    moment.video != null -> {
                        PictureSelector
                            .create(this@FollowFragment)
                            .externalPictureVideo(moment.video.first().videoUrl)
                    }
                    moment.image != null -> {
                        PictureSelector
                            .create(this@FollowFragment)
                            .themeStyle(R.style.picture_default_style)
                            .openExternalPreview(index, moment.image.map {
                                // Each image URL becomes a LocalMedia path, and the preview opens
                                // at the tapped index.
                                LocalMedia().apply {
                                    path = it.url
                                }
                            })
                    }
                }
            }
            onClickLight = { _, lightLabel, moment ->
                val loading = this@FollowFragment.showSpinIndicator(null, false).setGraceTime(500).show()
                if (moment.isLike) {
                    // On success this clears isLike and restores the plain light icon; the toast
                    // shows the message whether or not the request succeeded.
                    moment.lightOff { success, _, msg ->
                        loading.dismiss()
                        if (success) {
                            moment.isLike = false
                            lightLabel.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.light,
                                0,
                                0,
                                0
                            )
                        }
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                        // Clears the whole calls list once this response arrives, not only this
                        // call.
                        calls.clear()
                    }.apply {
                        // Registered so that onDestroy can cancel it if the fragment is destroyed
                        // first.
                        calls.add(this)
                    }
                } else {
                    moment.lightUp { success, _, msg ->
                        loading.dismiss()
                        if (success) {
                            // Uses the moment's own lit icon rather than a fixed drawable.
                            moment.isLike = true
                            lightLabel.setCompoundDrawablesWithIntrinsicBounds(
                                moment.lightImageRes,
                                0,
                                0,
                                0
                            )
                        }
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                        calls.clear()
                    }.apply {
                        calls.add(this)
                    }
                }
            }
            onClickComment = { _, moment ->
                startActivity(Intent(context, AllCommentActivity::class.java).apply {
                    // AllCommentActivity receives the moment id under the key "momentId".
                    putExtra("momentId", moment.dynamicId)
                })
            }
            onClickAvatar = { _, moment ->
                startActivity(Intent(context, MerchantActivity::class.java).apply {
                    putExtra("merchantId", moment.businessInfo.businessId)
                })
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_follow, container, false)
    }

    // Shows the spinner when a load-more triggers this, then requests ten items of the current
    // page, newest first.
    private fun loadMoment() {
        if (!refreshLayout.isRefreshing) {
            refreshLayout.isRefreshing = true
        }
        Moment.load(
            mutableMapOf(
                "page" to page.toString(),
                "page_size" to "10",
                "audit_status" to "1",
                "sort" to "create_time,desc",
                "focus_business" to "1",
            )
        ) { success, results, msg ->
            refreshLayout.isRefreshing = false
            if (success) {
                results?.let {
                    // The old size is the insert position: with 10 items loaded and a second page
                    // of 10, items 10 to 19 are inserted.
                    val count = moments.size
                    moments.addAll(it.data)
                    totalMoment = it.total
                    // The first page redraws the whole list, later pages are appended
                    if (page++ == 1) {
                        momentAdapter.notifyDataSetChanged()
                    } else {
                        momentAdapter.notifyItemRangeInserted(count, it.data.size)
                    }
                    // With a total of 25 and 20 items loaded, the second argument is true and
                    // load-more stays enabled.
                    recyclerView.loadMoreFinish(moments.isEmpty(), totalMoment > moments.size)
                }
            } else {
                // On failure page is not advanced, so the next load asks for the same page again.
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            }
            calls.clear()
        }.apply {
            calls.add(this)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView.apply {
            layoutManager = LinearLayoutManager(context)
            updateLayoutParams<ViewGroup.LayoutParams> {
                // Adds 78dp of bottom padding, and clipToPadding false lets items draw into it
                // while the last item can still scroll clear of it.
                setPadding(0, 0, 0, ConvertUtils.dp2px(78f))
                clipToPadding = false
            }
            useDefaultLoadMore()
            setLoadMoreListener { loadMoment() }
            adapter = momentAdapter
        }
        refreshLayout.setOnRefreshListener {
            // The size is read before clearing so that the removal notice covers exactly the old
            // items.
            val count = moments.size
            moments.clear()
            momentAdapter.notifyItemRangeRemoved(0, count)
            page = 1
            totalMoment = 0
            loadMoment()
        }
        loadMoment()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any request still in flight so that its callback does not run against a
        // destroyed fragment.
        calls.forEach {
            it.cancel()
        }
        calls.clear()
    }

}
