/*
 * Runs two rule checks. The first writes Comment, its nested Moment and AllCity to a Parcel and
 * reads them back. The second checks that a moment's comment list sets its has-more flag from the
 * server total. again round-trips any Parcelable through its creator. It also requires the reader
 * to consume exactly the bytes written, so a field that is written but not read fails the test.
 */
package com.pelranor.app

import android.os.Parcel
import android.os.Parcelable
import com.pelranor.app.CommentKit.frames
import com.pelranor.app.CommentKit.hasMore
import com.pelranor.app.CommentKit.post
import com.pelranor.app.CommentKit.rows
import com.pelranor.app.CommentKit.shown
import com.pelranor.app.model.AllCity
import com.pelranor.app.model.Comment
import com.pelranor.app.model.Moment
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import java.util.Date

@Config(qualifiers = "w360dp-h720dp")
class CommentRulesTest : AppTest() {
    private fun <T> again(p: Parcelable, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        p.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // dataPosition equal to dataSize shows the reader consumed every written byte.
        return creator.createFromParcel(parcel).also { assertEquals(parcel.dataSize(), parcel.dataPosition()) }
    }

    /** Comment and AllCity survive a parcel with every field, null kept apart from empty. */
    @Test
    fun parcels() {
        // A null image beside an empty video list, and an empty string beside a null one, check
        // that null stays apart from empty.
        val moment = Moment("u1", "面", null, listOf(), 1, 2, true, Moment.UserInfo(null, "", "u1"),
            Moment.BusinessInfo("林记", "b1"), 3, "d1", Date(5000), 4)
        val c = Comment("u5", "d1", null, "", "好", Date(7000), Comment.UserInfo("小陈", null, "u5"),
            null, 2, "c1", moment)
        val back = again(c, Comment.CREATOR)
        // The expected values follow the constructor's order, so every field is compared after the
        // round trip.
        assertEquals(listOf("u5", "d1", null, "", "好", Date(7000), c.userInfo, null, 2, "c1"),
            listOf(back.userId, back.dynamicId, back.topDynamicCommentId, back.replyDynamicCommentId, back.content,
                back.createTime, back.userInfo, back.replyUserInfo, back.dynamicCommentCount, back.dynamicCommentId))
        val m = back.dynamic!!
        // The nested moment keeps its null image apart from its empty video list.
        assertEquals(listOf(null, listOf<Moment.Video>(), true, moment.userInfo, "d1", Date(5000), 4, 3),
            listOf(m.image, m.video, m.isLike, m.userInfo, m.dynamicId, m.createTime, m.light, m.dynamicCommentCount))
        val to = Comment.UserInfo(null, null, "u5")
        // A reply with a null moment exercises the nested field's null case.
        val reply = again(Comment("u1", "d1", "c1", "c1", "欢迎", Date(0), c.userInfo, to, 0, "c2", null), Comment.CREATOR)
        assertEquals(listOf("c1", to, null), listOf(reply.topDynamicCommentId, reply.replyUserInfo, reply.dynamic))
        val city = AllCity("110100", "北京", "beijing", "bj", 116.40, 39.90)
        // AllCity is compared whole through its equals.
        assertEquals(city, again(city, AllCity.CREATOR))
    }

    /** A moment's comment list offers more pages only while the server total exceeds what is held. */
    @Test
    fun loadMoreFollowsTotal() {
        signIn("13800000006")
        // d1 starts with 2 comments, and 13 more make 15, all on the first page, so hasMore is
        // false.
        repeat(13) { post("评$it", "d1") }
        val a = CommentKit.openComments("d1")
        val rv = a.findViewById<SwipeRecyclerView>(R.id.recyclerView)
        waitFor("page 1") { rv.rows == 15 }
        assertEquals(false, rv.hasMore())
        // One more comment makes 16 on the server, so after the refresh hasMore turns true because
        // the total exceeds what is held.
        post("评末", "d1")
        a.refresh()
        waitFor("refreshed") { frames(50); rv.hasMore() && rv.shown(2) }
        frames(100)
        // Scrolling to position 15 loads the last comment, and 16 held equals the total, so
        // hasMore turns false.
        rv.smoothScrollToPosition(15)
        waitFor("page 2") { frames(50); rv.rows == 16 }
        assertEquals(false, rv.hasMore())
    }
}
