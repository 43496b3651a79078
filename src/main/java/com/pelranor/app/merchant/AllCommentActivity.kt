/*
 * Shows the paged comments of one moment and lets the user post a comment or a reply to one of
 * them. onCreate requires a non-empty momentId from the intent, wires the adapter callbacks,
 * pull-to-refresh, load-more and the publish button, then requests the first page. loadData
 * fetches 15 comments per page, appends them and advances page, registering each request in the
 * imported calls collection, which onDestroy cancels. refresh empties the list and resets paging
 * before reloading. replyComment carries the tapped reply target from the row callback to the next
 * successful publish.
 */
package com.pelranor.app.merchant

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.pelranor.app.R
import com.pelranor.app.dialog.ReportCommentDialog
import com.pelranor.app.holder.calls
import com.pelranor.app.holder.showSpinIndicator
import com.pelranor.app.holder.showSuccessIndicator
import com.pelranor.app.merchant.adapter.AllCommentAdapter
import com.pelranor.app.model.Comment
import kotlinx.android.synthetic.main.activity_all_comment.*

class AllCommentActivity : AppCompatActivity() {
    // Set by a reply tap; its id goes with the next publish, and it is cleared after a successful
    // reply so later posts have no target.
    var replyComment: Comment? = null

    private lateinit var allCommentAdapter: AllCommentAdapter
    // A missing or empty extra makes onCreate throw IllegalArgumentException through require.
    private lateinit var momentId: String
    private val comments = mutableListOf<Comment>()
    private var totalComment = 0
    // One-based number of the next page to request; only a successful non-null response advances
    // it.
    private var page = 1

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_comment)
        val toolbar: androidx.appcompat.widget.Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }

        momentId = intent.getStringExtra("momentId") ?: ""
        require(momentId.isNotEmpty()) { "momentId can not be empty" }

        allCommentAdapter = AllCommentAdapter(this, comments).apply {
            onClickMore = {
                Intent(this@AllCommentActivity, ReplyCommentActivity::class.java).apply {
                    // The comment is passed through a property on ReplyCommentActivity, set before
                    // startActivity, rather than as an intent extra.
                    ReplyCommentActivity.comment = it
                    startActivity(this, ActivityOptions.makeSceneTransitionAnimation(this@AllCommentActivity).toBundle())
                }
            }
            // The "@nickname: " prefix written here stays in the field text and is sent as part of
            // the content.
            onClickReply = {
                replyComment = it
                contentField.setText(null)
                contentField.append("@${it.userInfo.nickName}: ")
            }
            onClickReport = { item ->
                val dialog = ReportCommentDialog("DynamicComment", item.dynamicCommentId)
                dialog.show(supportFragmentManager, "")
            }
        }

        recyclerView.apply {
            layoutManager = LinearLayoutManager(this@AllCommentActivity)
            useDefaultLoadMore()
            setLoadMoreListener { loadData() }
            adapter = allCommentAdapter
        }

        refreshLayout.setOnRefreshListener { refresh() }

        publishButton.setOnClickListener {
            val content = contentField.text.toString().trim()
            if (content.isEmpty()) return@setOnClickListener
            val waitingHud = showSpinIndicator(showing = false)
                .setGraceTime(200)
                .show()
            // The parent id is null when no reply target is set.
            Comment.reply(content, momentId, replyComment?.dynamicCommentId) { success, _, msg ->
                waitingHud.dismiss()
                if (success) {
                    contentField.setText(null)
                    val hud = showSuccessIndicator(getString(R.string.publish_success))
                    // After one second the success indicator closes. A top-level comment reloads
                    // the whole list, while a reply only raises the parent's count, for example
                    // from 3 to 4, and redraws that row.
                    contentField.postDelayed({
                        hud.dismiss()
                        if (replyComment==null)
                            refresh()
                        else {
                            replyComment!!.dynamicCommentCount = replyComment!!.dynamicCommentCount+1
                            allCommentAdapter.notifyItemChanged(comments.indexOf(replyComment!!))
                            replyComment = null
                        }
                    }, 1000)
                } else {
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                }
            }
        }
        loadData()
    }

    // The removal is reported with the old size before clearing state, and resetting page to 1
    // sends the next response down the replace-and-scroll-to-top path.
    fun refresh() {
        val n = comments.size
        comments.clear()
        allCommentAdapter.notifyItemRangeRemoved(0, n)
        page = 1
        totalComment = 0
        loadData()
    }

    private fun loadData() {
        if (!refreshLayout.isRefreshing) refreshLayout.isRefreshing = true
        // Fixed page size of 15, sorted by create_time, newest first.
        val params = mapOf("dynamic_id" to momentId, "page" to page.toString(), "page_size" to 15.toString(), "sort" to "create_time,desc")
        val call = Comment.load(params) { success, response, msg ->
            refreshLayout.isRefreshing = false
            if (success) {
                if (response != null) {
                    comments.addAll(response.data)
                    totalComment = response.total
                    // The first page replaces the whole list, later pages are appended
                    if (page++ == 1) {
                        allCommentAdapter.notifyDataSetChanged()
                        recyclerView.smoothScrollToPosition(0)
                    } else {
                        // New rows start at the old size: with 15 loaded and 15 received,
                        // positions 15 to 29 are inserted.
                        allCommentAdapter.notifyItemRangeInserted(comments.size - response.data.size, response.data.size)
                    }
                    // More is reported while the server total exceeds what is loaded, e.g. total
                    // 32 with 30 loaded.
                    recyclerView.loadMoreFinish(comments.isEmpty(), response.total > comments.size)
                }
            } else {
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
            calls.clear()
        }
        // Registered so that onDestroy can cancel it if no response has arrived yet.
        calls.add(call)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar's up arrow behaves like the back button.
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    public override fun onDestroy() {
        super.onDestroy()
        // Any request still registered by loadData is cancelled when the screen is destroyed.
        for (call in calls) call.cancel()
        calls.clear()
    }
}
