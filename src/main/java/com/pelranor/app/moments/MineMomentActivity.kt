/*
 * Shows the signed-in user's own moments in a paged list with pull-to-refresh and load-more, and
 * lets them preview media, toggle a like ("light") and open a moment's comments. onCreate wires
 * the adapter callbacks and the recycler view, then makes the first loadMoment call. A refresh
 * resets the list, page and total before loading again. loadMoment appends each returned page to
 * the moments list, which the adapter also holds, and advances the page. Each like request is
 * added to the shared calls collection, and that whole collection is cleared when any like
 * callback completes.
 */
package com.pelranor.app.moments

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.blankj.utilcode.util.ConvertUtils
import com.pelranor.app.R
import com.pelranor.app.holder.calls
import com.pelranor.app.holder.showSpinIndicator
import com.pelranor.app.merchant.AllCommentActivity
import com.pelranor.app.merchant.adapter.MomentAdapter
import com.pelranor.app.model.Moment
import com.pelranor.app.model.User
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.entity.LocalMedia
import kotlinx.android.synthetic.main.activity_mine_moment.*

class MineMomentActivity : AppCompatActivity() {
    // Total count reported by the server on the last successful load; reset to 0 on refresh.
    private var totalMoment: Int = 0
    private lateinit var momentAdapter: MomentAdapter
    // The adapter is given this same list instance, so it is changed in place and each change is
    // followed by a notify call rather than replaced.
    private val moments = mutableListOf<Moment>()
    // Next page to request, starting at 1. It is incremented only after a successful load, so a
    // failed request asks for the same page again.
    private var page = 1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mine_moment)
        setSupportActionBar(toolbar)
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }
        momentAdapter = MomentAdapter(this, moments).apply {
            onClickImage = { pos, moment ->
                if (moment.video != null) {
                    // Video takes precedence: when a moment has both a video and images, only the
                    // first video's URL is played.
                    PictureSelector.create(this@MineMomentActivity)
                        .externalPictureVideo(moment.video.first().videoUrl)
                }else if (moment.image != null) {
                    PictureSelector.create(this@MineMomentActivity).themeStyle(R.style.picture_default_style)
                        .openExternalPreview(pos, moment.image.map {
                            LocalMedia().apply {
                                path = it.url
                            }
                        })
                }
            }
            // The indicator is not cancellable and is dismissed in the callback whether the
            // request succeeds or fails.
            onClickLight = { pos, tv, data ->
                val hud = showSpinIndicator(cancellable = false).setGraceTime(500)
                    .show()
                // A successful call flips the flag and retints the icon: grey when off, yellow
                // when on.
                if (data.isLike) {
                    val call = data.lightOff { success, _, msg ->
                        hud.dismiss()
                        if (success) {
                            data.isLike = false
                            val newLight = momentAdapter.context.resources.getDrawable(R.drawable.light, momentAdapter.context.theme)
                            newLight.setTint(Color.parseColor("#C6C6C6"))
                            tv.setCompoundDrawablesWithIntrinsicBounds(
                                newLight,
                                null,
                                null,
                                null
                            )
                        } else {
                            Toast.makeText(this@MineMomentActivity, msg, Toast.LENGTH_SHORT).show()
                        }
                        calls.clear()
                    }
                    calls.add(call)
                } else {
                    val call = data.lightUp { success, _, msg ->
                        hud.dismiss()
                        if (success) {
                            data.isLike = true
                            val newLight = momentAdapter.context.resources.getDrawable(R.drawable.light, momentAdapter.context.theme)
                            newLight.setTint(Color.parseColor("#F0F30C"))
                            tv.setCompoundDrawablesWithIntrinsicBounds(
                                newLight,
                                null,
                                null,
                                null
                            )
                        } else {
                            Toast.makeText(this@MineMomentActivity, msg, Toast.LENGTH_SHORT).show()
                        }
                        calls.clear()
                    }
                    calls.add(call)
                }
            }
            onClickComment = { pos, data ->
                val intent =
                    Intent(this@MineMomentActivity, AllCommentActivity::class.java).apply {
                        // The comment screen receives this moment's dynamicId under the key
                        // "momentId".
                        putExtra("momentId", data.dynamicId)
                    }
                startActivity(intent)
            }
        }
        recyclerView.run {
            layoutManager = LinearLayoutManager(this@MineMomentActivity)
            // 78dp of bottom padding with clipToPadding off lets the last items scroll clear of
            // that space while the list still draws behind it.
            setPadding(0, 0, 0, ConvertUtils.dp2px(78f))
            clipToPadding = false
            useDefaultLoadMore()
            setLoadMoreListener {
                loadMoment()
            }
            adapter = momentAdapter
        }
        // Clearing and notifying first empties the screen at once; page and total are then reset
        // so the load starts again at page 1.
        refreshLayout.setOnRefreshListener {
            moments.clear()
            momentAdapter.notifyDataSetChanged()
            page = 1
            totalMoment = 0
            loadMoment()
        }
        loadMoment()
    }

    private fun loadMoment() {
        // The spinner is also shown for load-more requests; the callback turns it off on both
        // success and failure.
        if (!refreshLayout.isRefreshing)
            refreshLayout.isRefreshing = true
        // Ten items per page, newest first, for the current user. This throws if User.self is
        // null.
        Moment.load(
            mutableMapOf(
                "page" to page.toString(),
                "page_size" to "10",
                "user_id" to User.self!!.userId,
                "sort" to "create_time,desc"
            )
        )
            { success, listWrapper, msg ->
                refreshLayout.isRefreshing = false
                if (success) {
                    listWrapper?.let {
                        // The old size is the insert position, e.g. with 20 items loaded, a page
                        // of 10 is inserted at positions 20 to 29.
                        val start = moments.size
                        moments.addAll(listWrapper.data)
                        totalMoment = it.total
                        page++
                        // the first page has just been loaded
                        if (page == 2) {
                            momentAdapter.notifyDataSetChanged()
                        } else {
                            momentAdapter.notifyItemRangeInserted(start, it.data.size)
                        }
                        // Reports whether more pages remain, e.g. a total of 25 with 20 loaded
                        // gives true, and 25 loaded gives false.
                        recyclerView.loadMoreFinish(moments.isEmpty(), it.total > moments.size)
                    }
                } else {
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                }
            }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow acts as back, and the result of super is still returned for every item.
            android.R.id.home -> {
                this.onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
