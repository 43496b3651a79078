/*
 * Shows a paged list of comments split into three tabs: all comments, comments that reply to the
 * current user, and comments the current user sent. Each tab keeps its own list, next-page number
 * and server total. One CommentAdapter is shared, and switchType points it at the selected tab's
 * list. Load-more and pull-to-refresh dispatch on currentType to one of three loaders, which call
 * Comment.load for 12 items per page and append the results. The popup menu sets currentType
 * before calling switchType, so every later dispatch follows the chosen tab.
 */
package com.pelranor.app.comment

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ConvertUtils
import com.pelranor.app.R
import com.pelranor.app.holder.showSpinIndicator
import com.pelranor.app.merchant.adapter.CommentAdapter
import com.pelranor.app.model.Comment
import com.pelranor.app.model.User
import kotlinx.android.synthetic.main.activity_comment_list.*

/**
 * 评论列表
 */
private const val TAG = "CommentListActivity"

class CommentListActivity : AppCompatActivity() {
    /**
     * Totals reported by the server, one per tab, compared with the loaded count to decide whether
     * more pages remain; a total of 30 with 24 loaded means one more page.
     */
    private var totalForAll = 0
    private var totalForSent = 0
    private var totalForTo = 0

    /**
     * The adapter holds a reference to one of these lists at a time, so they are cleared and
     * appended in place rather than replaced.
     */
    private val allCommentList = mutableListOf<Comment>()
    private val toCommentList = mutableListOf<Comment>()
    private val sentCommentList = mutableListOf<Comment>()

    /**
     * Next page to request for each tab, starting at 1; a page number advances only after a
     * successful load and returns to 1 on refresh.
     */
    private var pageForAll = 1
    private var pageForTo = 1
    private var pageForSent = 1

    enum class Type {
        ALL, TO, SENT
    }

    /**
     * Decides which list the adapter shows and which loader load-more and refresh call.
     */
    var currentType = Type.ALL

    /**
     * Pixel gap added under every row by the item decoration below.
     */
    private val itemDividerSize = ConvertUtils.dp2px(0.8f)
    /**
     * Built lazily on the first tap, because it looks up groupView from the layout that onCreate
     * inflates.
     */
    private val popupMenu by lazy {
        val groupView = findViewById<TextView>(R.id.groupView)
        PopupMenu(this, groupView, Gravity.START).apply {
            menu.add(Menu.NONE, R.id.menu_all_comment, 0, R.string.all_comment)
            menu.add(Menu.NONE, R.id.menu_comment_me, 1, R.string.comment_me)
            menu.add(Menu.NONE, R.id.menu_comment_sent, 2, R.string.comment_sent)

            setOnMenuItemClickListener { item ->
                groupView.setText(item.title)
                when (item.itemId) {
                    R.id.menu_all_comment -> {
                        currentType = Type.ALL
                        switchType()
                    }
                    R.id.menu_comment_me -> {
                        currentType = Type.TO
                        switchType()
                    }
                    R.id.menu_comment_sent -> {
                        currentType = Type.SENT
                        switchType()
                    }
                }
                // Dismissing here also fires the dismiss listener below, which restores the down
                // arrow.
                dismiss()
                true
            }
            // Runs on every dismissal, including a tap outside the menu, so the arrow always
            // returns to pointing down.
            setOnDismissListener {
                val groupView = findViewById<TextView>(R.id.groupView)
                groupView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_down_black_24dp, 0)
            }
        }
    }

    private lateinit var commentAdapter: CommentAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment_list)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }

        // Starts on the ALL list to match the initial currentType.
        commentAdapter = CommentAdapter(this, allCommentList).apply {
            // Passes the tapped comment's ids and its author's nickname to the reply screen.
            onClickReply = {
                Intent(this@CommentListActivity, ReplayCommentActivity::class.java).run {
                    putExtra("commentId", it.dynamicCommentId)
                    putExtra("momentId", it.dynamicId)
                    putExtra("nickname", it.userInfo.nickName)
                    startActivity(this)
                }
            }
        }

        // Flips the arrow up while the menu is open; the dismiss listener flips it back.
        groupView.setOnClickListener {
            popupMenu.show()
            findViewById<TextView>(R.id.groupView).apply {
                setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_up_black_24dp, 0)
            }
        }

        recyclerView.setAutoLoadMore(true)
        recyclerView.setLoadMoreListener {
            when (currentType) {
                Type.ALL -> loadAllComment()
                Type.TO -> loadToComment()
                Type.SENT -> loadSentComment()
            }
        }

        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, itemPosition: Int, parent: RecyclerView) {
                outRect.bottom = itemDividerSize
            }
        })
        recyclerView.useDefaultLoadMore()
        recyclerView.adapter = commentAdapter

        // Only the visible tab is reset; other tabs keep their data. The old size is read before
        // clear() so notifyItemRangeRemoved gets the right count, for example 24 rows removed from
        // position 0, and then page 1 is fetched again.
        refreshLayout.setOnRefreshListener {
            when (currentType) {
                Type.ALL -> {
                    totalForAll = 0
                    pageForAll = 1
                    val count = allCommentList.size
                    allCommentList.clear()
                    commentAdapter.notifyItemRangeRemoved(0, count)
                    loadAllComment()
                }
                Type.TO -> {
                    totalForTo = 0
                    pageForTo = 1
                    val count = toCommentList.size
                    toCommentList.clear()
                    commentAdapter.notifyItemRangeRemoved(0, count)
                    loadToComment()
                }
                Type.SENT -> {
                    totalForSent = 0
                    pageForSent = 1
                    val count = sentCommentList.size
                    sentCommentList.clear()
                    commentAdapter.notifyItemRangeRemoved(0, count)
                    loadSentComment()
                }
            }
        }

        // First fetch, for the ALL tab shown at start.
        loadAllComment()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Uses notifyDataSetChanged because the adapter's whole list is replaced. An empty tab gets
     * its first page fetched. A tab that already has data only resets the load-more footer from
     * its stored total; the isEmpty argument in that branch is always false there.
     */
    fun switchType() {
        when (currentType) {
            Type.ALL -> {
                commentAdapter.comments = allCommentList
                commentAdapter.notifyDataSetChanged()

                if (allCommentList.isEmpty()) {
                    loadAllComment()
                } else {
                    recyclerView.loadMoreFinish(allCommentList.isEmpty(), totalForAll > allCommentList.size)
                }
            }
            Type.TO -> {
                commentAdapter.comments = toCommentList
                commentAdapter.notifyDataSetChanged()

                if (toCommentList.isEmpty()) {
                    loadToComment()
                } else {
                    recyclerView.loadMoreFinish(toCommentList.isEmpty(), totalForTo > toCommentList.size)
                }
            }
            Type.SENT -> {
                commentAdapter.comments = sentCommentList
                commentAdapter.notifyDataSetChanged()

                if (sentCommentList.isEmpty()) {
                    loadSentComment()
                } else {
                    recyclerView.loadMoreFinish(sentCommentList.isEmpty(), totalForSent > sentCommentList.size)
                }
            }
        }
    }


    private fun loadAllComment() {
        // The indicator is dismissed in the callback on both success and failure.
        val progressIndicator = showSpinIndicator(showing = false).setGraceTime(600).show()
        // Differs from the other two loaders by sending user_comment instead of filtering by a
        // user id.
        Comment.load(mapOf(
                "sort" to "create_time,desc",
                "page" to pageForAll.toString(),
                "page_size" to "12",
                "top_dynamic_comment_id" to "",
                "user_comment" to "1"
        )) { success, model, message ->
            progressIndicator.dismiss()
            // Ends any pull-to-refresh spinner whatever the outcome.
            refreshLayout.isRefreshing = false
            if (success) {
                model?.let {model ->
                    pageForAll++
                    totalForAll = model.total
                    // The page counter and total change only when the call succeeds and returns a
                    // model.
                    allCommentList.addAll(model.data)

                    val count = allCommentList.size
                    // The adapter and footer are told only while this tab is shown; switchType
                    // redraws a tab when it comes back.
                    if (currentType == Type.ALL) {
                        // The inserted range starts at the new size minus the page size: 12 rows
                        // already shown plus 12 arriving gives size 24, so positions 12 to 23 are
                        // inserted.
                        commentAdapter.notifyItemRangeInserted(count - model.data.size, model.data.size)
                        // The footer keeps offering more while the server total exceeds the number
                        // of loaded rows.
                        recyclerView.loadMoreFinish(allCommentList.isEmpty(), model.total > allCommentList.size)
                    }
                }
            } else {
                // The page counter is not advanced on failure, so the next load-more asks for the
                // same page again.
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun loadToComment() {
        val progressIndicator = showSpinIndicator(showing = false).setGraceTime(600).show()
        // Needs a signed-in user; the !! throws if User.self is null.
        val me = User.self!!

        // Selects comments whose reply_user_id is the current user.
        Comment.load(mapOf(
                "sort" to "create_time,desc",
                "page" to pageForTo.toString(),
                "page_size" to "12",
                "reply_user_id" to me.userId,
                "top_dynamic_comment_id" to ""
        )) { success, model, message ->
            progressIndicator.dismiss()
            refreshLayout.isRefreshing = false
            if (success) {
                model?.let {model ->
                    pageForTo++
                    totalForTo = model.total
                    toCommentList.addAll(model.data)

                    val count = toCommentList.size
                    // Same visible-tab check as in loadAllComment.
                    if (currentType == Type.TO) {
                        commentAdapter.notifyItemRangeInserted(count - model.data.size, model.data.size)
                        // More pages remain while totalForTo exceeds the loaded count.
                        recyclerView.loadMoreFinish(toCommentList.isEmpty(), model.total > toCommentList.size)
                    }
                }
            } else {
                // A failed page is requested again on the next load-more.
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun loadSentComment() {
        val progressIndicator = showSpinIndicator(showing = false).setGraceTime(600).show()
        // Needs a signed-in user, as in loadToComment.
        val me = User.self!!

        // Selects comments whose user_id is the current user, meaning the ones that user wrote.
        Comment.load(mapOf(
                "sort" to "create_time,desc",
                "page" to pageForSent.toString(),
                "page_size" to "12",
                "user_id" to me.userId,
                "top_dynamic_comment_id" to ""
        )) { success, model, message ->
            progressIndicator.dismiss()
            refreshLayout.isRefreshing = false
            if (success) {
                model?.let {model ->
                    pageForSent++
                    totalForSent = model.total
                    sentCommentList.addAll(model.data)

                    val count = sentCommentList.size
                    // Same visible-tab check as in the other loaders.
                    if (currentType == Type.SENT) {
                        commentAdapter.notifyItemRangeInserted(count - model.data.size, model.data.size)
                        // More pages remain while totalForSent exceeds the loaded count.
                        recyclerView.loadMoreFinish(sentCommentList.isEmpty(), model.total > sentCommentList.size)
                    }
                }
            } else {
                // Shows the server message; the page counter stays unchanged for a retry.
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
