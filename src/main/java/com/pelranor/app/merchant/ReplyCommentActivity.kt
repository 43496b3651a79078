/*
 * Shows one comment handed over through the companion field `comment`, lists its replies page by
 * page, and lets the user publish a reply to that comment or to a tapped reply. onCreate reads the
 * field, fills the header, wires the adapter, scroll listener and pull-to-refresh, then loads page
 * 1. loadData appends each answered page to `comments` and advances `page`, while refresh empties
 * the list and resets paging before loading again. A successful publish bumps the shown count and
 * calls refresh after a one-second success indicator.
 */
package com.pelranor.app.merchant

import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.pelranor.app.R
import com.pelranor.app.dialog.ReportCommentDialog
import com.pelranor.app.holder.calls
import com.pelranor.app.holder.showSpinIndicator
import com.pelranor.app.holder.showSuccessIndicator
import com.pelranor.app.merchant.adapter.AllCommentAdapter
import com.pelranor.app.model.Comment

import de.hdodenhof.circleimageview.CircleImageView

class ReplyCommentActivity : AppCompatActivity() {

    private lateinit var allCommentAdapter: AllCommentAdapter
    private lateinit var currentComment: Comment
    /**
     * Reply picked in the list; while null, publishing targets currentComment itself.
     */
    var replyComment: Comment? = null

    /**
     * Total reported by the server; the scroll listener asks for more only while it exceeds
     * comments.size, and refresh resets it to 0.
     */
    var totalComment: Int = 0
    /**
     * The list handed to the adapter, so each change to it is followed by a matching
     * notifyItemRange call.
     */
    val comments: MutableList<Comment> = mutableListOf()
    /**
     * Next page to request, starting at 1; it advances only when an accepted page arrives.
     */
    private var page = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reply_comment)

        findViewById<ImageButton>(R.id.closeButton).setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.blankView).setOnClickListener { onBackPressed() }

        val passedComment = comment
        // Throws IllegalArgumentException when the screen is opened without the companion field
        // set.
        require(passedComment != null)
        currentComment = passedComment
        findViewById<TextView>(R.id.titleLabel).text =
            getString(R.string.moment_comment, currentComment.userInfo.nickName)
        findViewById<TextView>(R.id.authorLabel).text = currentComment.userInfo.nickName
        if (currentComment.userInfo.headImage != null) {
            Glide.with(this)
                .load(currentComment.userInfo.headImage)
                .centerCrop()
                .into(findViewById<CircleImageView>(R.id.avatarView))
        }
        findViewById<TextView>(R.id.timeLabel).text =
            DateFormat.format("yyyy/MM/dd HH:mm", currentComment.createTime)
        findViewById<TextView>(R.id.contentLabel).text = currentComment.content
        findViewById<TextView>(R.id.commentAmountLabel).text =
            getString(R.string.comment_amount, currentComment.dynamicCommentCount)

        allCommentAdapter = AllCommentAdapter(this, comments)
        allCommentAdapter.onClickReply = {
            replyComment = it
            findViewById<EditText>(R.id.contentField).apply {
                // Clearing first replaces any draft, so the field holds only the @nickname prefix
                // of the tapped reply.
                setText(null)
                append("@${it.userInfo.nickName}: ")
            }
        }
        allCommentAdapter.onClickReport = {
            ReportCommentDialog("DynamicComment", it.dynamicCommentId)
                .show(supportFragmentManager, "")
        }

        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@ReplyCommentActivity)
            adapter = allCommentAdapter
            // Load the next page once scrolling stops near the end of the list
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && totalComment > comments.size) {
                        // With 15 loaded and 40 in total, a last fully visible position of 13
                        // gives 15 <= 15, so page 2 is requested.
                        if (comments.size <=
                            (layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition() + 2
                        ) {
                            loadData()
                        }
                    }
                }
            })
        }

        findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener { refresh() }
        loadData()

        findViewById<EditText>(R.id.contentField).apply {
            hint = getString(R.string.reply_activity_field_hint, currentComment.userInfo.nickName)
        }

        findViewById<TextView>(R.id.publishButton).setOnClickListener {
            val content = findViewById<EditText>(R.id.contentField)
                .text.toString().trim()

            // Whitespace-only input is trimmed to empty and sends nothing.
            if (content.isEmpty()) return@setOnClickListener

            val spinView = showSpinIndicator(cancellable = false).setGraceTime(200).show()
            // The parent id is the tapped reply's id when one is chosen, otherwise the shown
            // comment's own id.
            Comment.reply(
                content, currentComment.dynamicId, replyComment?.dynamicCommentId
                    ?: currentComment.dynamicCommentId
            ) { success, _, msg ->
                spinView.dismiss()
                if (success) {
                    findViewById<TextView>(R.id.commentAmountLabel).text =
                        getString(R.string.comment_amount, ++currentComment.dynamicCommentCount)
                    findViewById<EditText>(R.id.contentField).apply { setText(null) }
                    // The next publish goes to the comment again unless a reply is tapped.
                    replyComment = null
                    showSuccessIndicator(getString(R.string.publish_success)).also { indicator ->
                        findViewById<EditText>(R.id.contentField).postDelayed({
                            indicator.dismiss()
                            refresh()
                        }, 1000)
                    }
                } else {
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onDestroy() {
        // Clears the shared field so the comment is not held after this screen closes; every
        // launch has to set it again. A screen recreated for a configuration change keeps it.
        if (!isChangingConfigurations) comment = null
        super.onDestroy()
    }

    companion object {
        var comment: Comment? = null
    }

    fun refresh() {
        val originSize = comments.size
        comments.clear()
        // Uses the size taken before clear, since the adapter must be told how many rows
        // disappeared.
        allCommentAdapter.notifyItemRangeRemoved(0, originSize)
        page = 1
        totalComment = 0
        loadData()
    }

    private fun loadData() {
        // The pull gesture already shows the spinner, so it is only switched on for loads started
        // elsewhere.
        if (!findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing) {
            findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = true
        }

        // An answer for a page other than the one now expected (a repeat, or one from before a
        // refresh) is dropped.
        val requested = page
        calls.add(
            Comment.load(
                mapOf(
                    "top_dynamic_comment_id" to currentComment.dynamicCommentId,
                    "page" to page.toString(), "page_size" to "15", "sort" to "create_time,desc"
                )
            ) { success, data, msg ->
                findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false

                if (success) {
                    // A success with null data, or with a stale page, leaves the list unchanged;
                    // two requests for the same page both carry that number, and the second answer
                    // is dropped because the first has already advanced page.
                    data?.takeIf { requested == page }?.let {
                        val originSize = comments.size
                        comments.addAll(it.data)
                        totalComment = it.total
                        allCommentAdapter.notifyItemRangeInserted(originSize, it.data.size)
                        // Compares the value before the increment, so only the first page scrolls
                        // the list back to the top.
                        if (page++ == 1) {
                            findViewById<RecyclerView>(R.id.recyclerView).smoothScrollToPosition(0)
                        }
                    }
                } else {
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                }
                // Runs after both success and failure, so calls is emptied once each answer is
                // handled.
                calls.clear()
            }
        )
    }
}
