/*
 * Helpers read the backend's comment records, post comments and look into list rows, and the test
 * uses them to walk AllCommentActivity: it lists a moment's comments, posts a top-level comment
 * and a reply, and opens a thread. Posting goes through Comment.reply and waits for its callback.
 * Reloads land on the main looper later, so list checks poll the adapter count and let the clock
 * run with frames between polls.
 */
package com.pelranor.app

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.pelranor.app.CommentKit.comments
import com.pelranor.app.CommentKit.frames
import com.pelranor.app.CommentKit.post
import com.pelranor.app.CommentKit.row
import com.pelranor.app.CommentKit.rows
import com.pelranor.app.CommentKit.shown
import com.pelranor.app.merchant.AllCommentActivity
import com.pelranor.app.merchant.ReplyCommentActivity
import com.pelranor.app.model.Comment
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** Backend, looper and list helpers of the comment tests. */
object CommentKit {
    /**
     * Takes a snapshot list under a lock on Host.server, so callers iterate a copy rather than the
     * live map.
     */
    fun comments(): List<Backend.CommentRec> = synchronized(Host.server) { Host.server.state().comments.values.toList() }

    /**
     * Advances the paused main looper's clock by ms and runs every task scheduled within that
     * span.
     */
    fun frames(ms: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Throws a NullPointerException when position i has no bound holder, so call shown(i) first
     * for rows that may be off screen.
     */
    fun RecyclerView.row(i: Int): View = findViewHolderForAdapterPosition(i)!!.itemView

    fun RecyclerView.shown(i: Int) = findViewHolderForAdapterPosition(i) != null

    /**
     * Reads the item count of originAdapter rather than of the adapter the view exposes.
     */
    val SwipeRecyclerView.rows get() = originAdapter.itemCount

    /**
     * done becomes true only when ok is true, so a failed post makes waitFor time out and fails
     * the test.
     */
    fun AppTest.post(content: String, moment: String, replyTo: String? = null) {
        var done = false
        Comment.reply(content, moment, replyTo) { ok, _, _ -> done = ok }
        waitFor("comment posted") { done }
    }

    fun openComments(moment: String): AllCommentActivity =
        Robolectric.buildActivity(AllCommentActivity::class.java, Intent().putExtra("momentId", moment)).setup().get()

    /**
     * Reads the private mHasMore flag by reflection.
     */
    fun SwipeRecyclerView.hasMore() = SwipeRecyclerView::class.java.getDeclaredField("mHasMore").also { it.isAccessible = true }.getBoolean(this)
}

@Config(qualifiers = "w360dp-h720dp")
class AllCommentTest : AppTest() {
    /** A moment's comments are listed; a comment and a reply are posted; a row opens its thread. */
    @Test
    fun commentsOfAMoment() {
        signIn("13800000006")
        val a = CommentKit.openComments("d1")
        val rv = a.findViewById<SwipeRecyclerView>(R.id.recyclerView)
        // Moment d1 starts with two comments in the seed state.
        waitFor("comments") { rv.rows == 2 }
        val field = a.findViewById<EditText>(R.id.contentField)
        field.setText("好吃吗")
        a.findViewById<View>(R.id.publishButton).performClick()
        // The field being cleared is the sign that the publish call returned.
        waitFor("posted") { field.text.isEmpty() }
        // Text typed without using a reply button is stored as a top-level comment with no reply
        // id.
        assertEquals(null, comments().single { it.content == "好吃吗" }.replyDynamicCommentId)
        frames()
        // Each round runs 50 ms of delayed work so the reload can land, and row 2 must be bound
        // before it is read below.
        waitFor("reloaded") { frames(50); rv.rows == 3 && rv.shown(2) }
        // The reply button fills the field with an @name prefix, and the text published from it is
        // stored with replyDynamicCommentId c1, so row 2 holds comment c1.
        rv.row(2).findViewById<View>(R.id.replyCommentBtn).performClick()
        assertEquals("@小陈: ", field.text.toString())
        field.append("对")
        a.findViewById<View>(R.id.publishButton).performClick()
        waitFor("reply") { field.text.isEmpty() }
        assertEquals("c1", comments().single { it.content == "@小陈: 对" }.replyDynamicCommentId)
        frames()
        val more = rv.row(2).findViewById<TextView>(R.id.moreLabel)
        // The reply count on the row updates after the reload, and the row count stays 3, so
        // replies are not listed as rows of their own.
        waitFor("count") { more.text == "View 2 replies" }
        assertEquals(3, rv.rows)
        more.performClick()
        // The more label starts ReplyCommentActivity and hands it the comment through a static
        // field, not through the intent.
        assertEquals(ReplyCommentActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertEquals("c1", ReplyCommentActivity.comment!!.dynamicCommentId)
    }
}
