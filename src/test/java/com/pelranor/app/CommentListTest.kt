/*
 * Drives CommentListActivity, which lists the signed-in user's comments in three groups chosen
 * from a popup (all, to me and sent). It also drives ReplayCommentActivity, which posts a reply.
 * pick opens the group popup and fires a menu item. publish runs pending work and taps the
 * toolbar's action view. Each group pages on its own and keeps its own list. A page that arrives
 * after its group was left must go to that group, not to the one shown.
 */
package com.pelranor.app

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pelranor.app.CommentKit.comments
import com.pelranor.app.CommentKit.frames
import com.pelranor.app.CommentKit.hasMore
import com.pelranor.app.CommentKit.post
import com.pelranor.app.CommentKit.row
import com.pelranor.app.CommentKit.rows
import com.pelranor.app.CommentKit.shown
import com.pelranor.app.comment.CommentListActivity
import com.pelranor.app.comment.ReplayCommentActivity
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@Config(qualifiers = "w360dp-h720dp")
class CommentListTest : AppTest() {
    private fun pick(a: CommentListActivity, id: Int) {
        a.findViewById<TextView>(R.id.groupView).performClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(id, 0)
    }

    private fun replay(extras: Intent) = Robolectric.buildActivity(ReplayCommentActivity::class.java, extras).setup().get()

    /**
     * Runs pending main-looper work before the toolbar's first menu item is read.
     */
    private fun publish(a: ReplayCommentActivity) {
        frames(100)
        a.findViewById<Toolbar>(R.id.toolbar).menu.getItem(0).actionView!!.performClick()
    }

    /** All / to me / sent each page and keep their own list; refresh reloads; a reply is posted from ReplayCommentActivity. */
    @Test
    fun myComments() {
        signIn("13800000005")
        // 13 more comments on d3 make the user's list longer than one page.
        repeat(13) { post("第$it", "d3") }
        val a = Robolectric.buildActivity(CommentListActivity::class.java).setup().get()
        val rv = a.findViewById<SwipeRecyclerView>(R.id.recyclerView)
        // The first page holds 12 rows and more pages remain.
        waitFor("all") { frames(50); rv.rows == 12 }
        assertTrue(rv.hasMore())
        rv.scrollToPosition(0)
        frames(100)
        // Scrolling to the end loads the next page: 16 rows means 4 more arrived, and none remain.
        rv.smoothScrollToPosition(12)
        waitFor("page 2") { frames(50); rv.rows == 16 }
        assertEquals(false, rv.hasMore())
        pick(a, R.id.menu_comment_me)
        // The 'to me' group holds one comment at first.
        waitFor("to me") { frames(50); rv.rows == 1 && rv.shown(0) }
        assertEquals("Comments to me", a.findViewById<TextView>(R.id.groupView).text)
        // A reply to c1, the user's own comment, raises 'to me' from 1 to 2 after the refresh.
        post("再来", "d1", "c1")
        // Calls the private refresh listener directly, as a pull gesture would.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").also { it.isAccessible = true }
        (refresh.get(a.findViewById(R.id.refreshLayout)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor("refreshed") { rv.rows == 2 }
        pick(a, R.id.menu_comment_sent)
        // The sent group shows 12 rows, one page of the user's own comments.
        waitFor("sent") { rv.rows == 12 }
        pick(a, R.id.menu_all_comment)
        // The sleep and frames give any reload time to land, and 'all' must still hold the 16 rows
        // it kept.
        Thread.sleep(300)
        frames()
        assertEquals(16, rv.rows)
        pick(a, R.id.menu_comment_me)
        waitFor("row") { frames(50); rv.shown(1) }
        // The reply label starts ReplayCommentActivity and passes an @name prefix for the row's
        // author.
        rv.row(1).findViewById<TextView>(R.id.replyLabel).performClick()
        val r = replay(shadowOf(a).nextStartedActivity)
        val field = r.findViewById<EditText>(R.id.contentField)
        assertEquals("@小林: ", field.text.toString())
        field.append("好的")
        publish(r)
        waitFor("closed") { frames(100); r.isFinishing }
        // The reply is stored against c2, the comment in row 1 of 'to me'.
        assertEquals("c2", comments().single { it.content == "@小林: 好的" }.replyDynamicCommentId)
    }

    /** A page that comes after its tab was left is kept for that tab, not put in the one shown. */
    @Test
    fun pageOfALeftTabStaysWithIt() {
        signIn("13800000005")
        // The 'all' page requested at creation is expected to arrive after the switch to 'to me',
        // which happens while the test holds Host.server's lock.
        val a = synchronized(Host.server) {
            Robolectric.buildActivity(CommentListActivity::class.java).setup().get().also { pick(it, R.id.menu_comment_me) }
        }
        val rv = a.findViewById<SwipeRecyclerView>(R.id.recyclerView)
        waitFor("to me") { frames(50); rv.rows == 1 && rv.shown(0) }
        // Waits for the running OkHttp calls so the late 'all' page has arrived before switching
        // back.
        settleNetwork()
        frames()
        pick(a, R.id.menu_all_comment)
        frames()
        // 3 rows with no reload waited for means the late page was kept for 'all' while 'to me'
        // showed 1.
        assertEquals(3, rv.rows)
    }

    /** ReplayCommentActivity: empty content toasts and sends nothing; a missing extra refuses to open. */
    @Test
    fun replayRefuses() {
        signIn("13800000005")
        // Both extras are present, and the field is still empty when publish is tapped.
        val r = replay(Intent().putExtra("commentId", "c2").putExtra("momentId", "d1"))
        publish(r)
        assertEquals("Please write a reply", ShadowToast.getTextOfLatestToast())
        frames()
        // 4 records, the seed count, so nothing was sent.
        assertEquals(4, comments().size)
        // Leaving out either extra makes setup throw IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { replay(Intent().putExtra("commentId", "c2")) }
        assertThrows(IllegalArgumentException::class.java) { replay(Intent().putExtra("momentId", "d1")) }
    }
}
