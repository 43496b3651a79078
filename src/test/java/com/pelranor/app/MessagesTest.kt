/*
 * Defines helpers for message tests and one test of the messages tab. signInWithIm signs in,
 * starts IM and polls ImServer until it reports that user logged in. openMessagesTab selects the
 * notifications tab and waits for its fragment view, a RecyclerView. rowAt waits for a row count,
 * then measures and lays the list out at a fixed size so the holder at a position exists. The test
 * first posts a comment as one user, then signs in another and checks the chat and comment-notice
 * rows, the notice's read state, and refetches on resume and on tab switching.
 */
package com.pelranor.app

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pelranor.app.comment.CommentListActivity
import com.pelranor.app.dashboard.MainActivity
import com.pelranor.app.model.Comment
import com.tencent.imsdk.stub.ImServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.text.SimpleDateFormat
import java.util.Date

/** Signs [mobile] in and logs in to IM as the app does at start; returns the userId. */
fun AppTest.signInWithIm(mobile: String): String {
    val me = signIn(mobile).userId
    app.initialIMAndLogin()
    // The login is awaited by polling ImServer until its logged-in user is this userId.
    waitFor("IM login") { ImServer.loginUser() == me }
    return me
}

/** Starts MainActivity and selects the messages tab; returns the controller and the tab's list. */
fun AppTest.openMessagesTab(): Pair<ActivityController<MainActivity>, RecyclerView> {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val main = controller.get()
    main.findViewById<BottomNavigationView>(R.id.navView).selectedItemId = R.id.navigation_notifications
    waitFor("messages tab") { main.supportFragmentManager.findFragmentByTag("${R.id.navigation_notifications}")?.view != null }
    return controller to main.supportFragmentManager.findFragmentByTag("${R.id.navigation_notifications}")!!.view as RecyclerView
}

/** The row at [position] of [list], once the list has that many rows, laid out. */
fun AppTest.rowAt(list: RecyclerView, position: Int, rows: Int): View {
    waitFor("$rows rows") { list.adapter!!.itemCount == rows }
    // A RecyclerView only creates holders during layout, so without this explicit 720 by 1440 pass
    // findViewHolderForAdapterPosition would find no row.
    list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1440, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 720, 1440)
    return list.findViewHolderForAdapterPosition(position)!!.itemView
}

class MessagesTest : AppTest() {
    /** A backend comment notice and chats are listed, the notice opens my comments and is read; refetched on resume and tab show. */
    @Test
    fun listsCommentNoticeAndChats() {
        // A reply on d1 is posted first, so the user signed in next has a comment notice to list.
        signIn("13800000005")
        var posted = false
        Comment.reply("面很好吃", "d1") { ok, _, _ -> posted = ok }
        waitFor("comment") { posted }
        val me = signInWithIm("13800000001")
        ImServer.send("u6", me, "在吗")
        val (controller, list) = openMessagesTab()
        // There are two rows: the chat from u6 at position 0 and the comment notice at position 1.
        val chat = rowAt(list, 0, 2)
        waitFor("profile") { chat.findViewById<TextView>(R.id.nameLabel).text.toString() == "阿强" }
        waitFor("avatar") { chat.findViewById<ImageView>(R.id.avatarView).drawable is BitmapDrawable }
        val said = ImServer.messages(me, "u6").last().msgTime
        assertEquals("在吗", chat.findViewById<TextView>(R.id.messageLabel).text.toString())
        // msgTime is in seconds, so it is multiplied by 1000 for Date. The label uses the default
        // date-time format.
        assertEquals(SimpleDateFormat.getDateTimeInstance().format(Date(said * 1000)), chat.findViewById<TextView>(R.id.timeLabel).text.toString())

        val notice = rowAt(list, 1, 2)
        val time = ImServer.messages(me, "notice").last().msgTime
        assertEquals(app.getString(R.string.new_message_comment), notice.findViewById<TextView>(R.id.messageLabel).text.toString())
        assertEquals(SimpleDateFormat.getDateTimeInstance().format(Date(time * 1000)), notice.findViewById<TextView>(R.id.timeLabel).text.toString())
        assertEquals(View.VISIBLE, notice.findViewById<View>(R.id.unreadView).visibility)
        // Opening the notice starts CommentListActivity, and then every notice message on the IM
        // server must become read.
        notice.findViewById<View>(R.id.container).performClick()
        assertEquals(CommentListActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)
        waitFor("read") { ImServer.messages(me, "notice").all { it.isRead } }

        // Pausing and resuming the activity refetches the list, so the notice's unread dot goes
        // from visible to gone.
        controller.pause().resume()
        waitFor("dot gone on resume") { rowAt(list, 1, 2).findViewById<View>(R.id.unreadView).visibility == View.GONE }

        ImServer.send("u2", me, "你好")
        val nav = controller.get().findViewById<BottomNavigationView>(R.id.navView)
        // Leaving the tab and coming back shows it again, which refetches the list. The new chat
        // from u2 then comes first, with three rows in all.
        nav.selectedItemId = R.id.navigation_home
        nav.selectedItemId = R.id.navigation_notifications
        waitFor("new chat row") { rowAt(list, 0, 3).findViewById<TextView>(R.id.nameLabel).text.toString() == "阿梅" }
    }
}
