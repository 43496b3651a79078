/*
 * Opens the comment list for moment d1, clicks the report button on the first row and waits for
 * the ReportCommentDialog fragment and its five reason types. A done click with no reason chosen
 * must toast. After position 2 is chosen the report is posted, recorded by Host.server, and the
 * dialog removes itself.
 */
package com.pelranor.app

import android.widget.Button
import android.widget.ListView
import com.pelranor.app.CommentKit.frames
import com.pelranor.app.CommentKit.row
import com.pelranor.app.CommentKit.rows
import com.pelranor.app.CommentKit.shown
import com.pelranor.app.dialog.ReportCommentDialog
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class ReportTest : AppTest() {
    /** A row's report sheet loads the types, refuses done without a choice, and posts the chosen one. */
    @Test
    fun reportComment() {
        signIn("13800000005")
        val a = CommentKit.openComments("d1")
        val rv = a.findViewById<SwipeRecyclerView>(R.id.recyclerView)
        waitFor("comments") { frames(50); rv.rows > 0 && rv.shown(0) }
        rv.row(0).findViewById<android.view.View>(R.id.reportBtn).performClick()
        lateinit var sheet: ReportCommentDialog
        waitFor("sheet") { a.supportFragmentManager.fragments.filterIsInstance<ReportCommentDialog>().firstOrNull()?.also { sheet = it }?.view != null }
        val list = sheet.requireView().findViewById<ListView>(R.id.listView)
        // The reason types load after the sheet is shown, so the list is polled until all five are
        // there.
        waitFor("types") { list.adapter.count == 5 }
        val done = sheet.requireView().findViewById<Button>(R.id.doneButton)
        done.performClick()
        assertEquals("Please choose a reason for the report", ShadowToast.getTextOfLatestToast())
        // Position 2 is the type 垃圾广告 checked below, and c3 is the comment on the first row.
        list.performItemClick(null, 2, 2)
        done.performClick()
        waitFor("reported") { ShadowToast.getTextOfLatestToast() == "举报已提交" }
        val sent = synchronized(Host.server) { Host.server.state().reports.single() }
        // A copy has user_id and create_time removed before the comparison, so only the table, id,
        // type and empty image list are checked and the stored record is left as it was.
        assertEquals("""{"table":"DynamicComment","table_id":"c3","type":"垃圾广告","image":[]}""",
            sent.deepCopy().apply { remove("user_id"); remove("create_time") }.toString())
        waitFor("dismissed") { a.supportFragmentManager.fragments.none { it is ReportCommentDialog } }
    }
}
