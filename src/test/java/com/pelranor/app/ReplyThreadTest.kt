/*
 * Posts 20 replies to comment c1 on moment d1 and loads c1 through Comment.load. It hands c1 to
 * ReplyCommentActivity through a static field before the activity is built. The test then checks
 * paging from 15 rows to 21. It replies to the comment, to a reply (prefilled with an @ prefix)
 * and to the comment again. After each post the reply count label must go up, and it must survive
 * recreation. The CommentKit helpers post replies, read the server's comments and find the rows on
 * screen.
 */
package com.pelranor.app

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelranor.app.CommentKit.comments
import com.pelranor.app.CommentKit.frames
import com.pelranor.app.CommentKit.post
import com.pelranor.app.CommentKit.row
import com.pelranor.app.CommentKit.shown
import com.pelranor.app.merchant.ReplyCommentActivity
import com.pelranor.app.model.Comment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

@Config(qualifiers = "w360dp-h720dp")
class ReplyThreadTest : AppTest() {
    /** A thread pages near its end, replies go to the comment or to a reply (then the comment again), and the count goes up. */
    @Test
    fun thread() {
        signIn("13800000006")
        // With the reply c1 already has, these 20 make the 21 shown at first. The first page holds
        // 15 of them.
        repeat(20) { post("回复$it", "d1", "c1") }
        var c1: Comment? = null
        Comment.load(mapOf("dynamic_id" to "d1")) { _, w, _ -> c1 = w!!.data.first { it.dynamicCommentId == "c1" } }
        waitFor("c1") { c1 != null }
        // The activity takes its comment from this static field, so the field must be set before
        // build.
        ReplyCommentActivity.comment = c1
        // A refresh before the first page has come asks for page 1 again; one answer is kept.
        val controller = synchronized(Host.server) {
            // refresh() is called inside the lock, so it runs before the first page is answered.
            // The 15-row check below, not 30, shows that only one answer is kept.
            Robolectric.buildActivity(ReplyCommentActivity::class.java).setup().apply { get().refresh() }
        }
        val a = controller.get()
        val rv = a.findViewById<RecyclerView>(R.id.recyclerView)
        val amount = a.findViewById<TextView>(R.id.commentAmountLabel)
        waitFor("first page") { frames(50); rv.adapter!!.itemCount == 15 && rv.shown(0) }
        assertEquals("21 replies", amount.text)
        frames(100)
        // Scrolling to row 14, the last one on page one, asks for the next page, which adds the
        // other 6 for 21 rows.
        rv.smoothScrollToPosition(14)
        waitFor("second page") { frames(50); rv.adapter!!.itemCount == 21 }
        val field = a.findViewById<EditText>(R.id.contentField)
        field.setText("顶")
        a.findViewById<View>(R.id.publishButton).performClick()
        waitFor("reply to comment") { amount.text == "22 replies" }
        frames()
        // Publishing reloads the thread from page one, so the rows go back to 15 while the count
        // reads 22.
        waitFor("reloaded") { frames(50); rv.adapter!!.itemCount == 15 && rv.shown(0) }
        val top = comments().single { it.content == "顶" }
        assertEquals("c1", top.replyDynamicCommentId)
        // Row 0's reply button aims the next post at that reply. The field is prefilled with "@"
        // and the reply author's name, and the post keeps c1 as its top comment.
        rv.row(0).findViewById<View>(R.id.replyCommentBtn).performClick()
        assertEquals("@阿强: ", field.text.toString())
        field.append("嗯")
        a.findViewById<View>(R.id.publishButton).performClick()
        waitFor("reply to reply") { amount.text == "23 replies" }
        val r = comments().single { it.content == "@阿强: 嗯" }
        assertEquals(top.dynamicCommentId to "c1", r.replyDynamicCommentId to r.topDynamicCommentId)
        // After a reply to a reply, plain text with no prefix goes back to c1 as its target.
        field.setText("好")
        a.findViewById<View>(R.id.publishButton).performClick()
        waitFor("plain reply after a reply to a reply") { amount.text == "24 replies" }
        assertEquals("c1", comments().single { it.content == "好" }.replyDynamicCommentId)
        // Turning the device keeps the thread open.
        assertEquals("24 replies", controller.recreate().get().findViewById<TextView>(R.id.commentAmountLabel).text)
    }
}
