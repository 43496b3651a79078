/*
 * Signs in as merchant 13800000001, opens MineMomentActivity and checks the rows the backend
 * returns for that merchant. The test then lights a row, opens comments, and refreshes through the
 * layout's listener.
 */
package com.pelranor.app.moments

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pelranor.app.AppTest
import com.pelranor.app.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The merchant's own moments, waiting ones too; light, comment, refresh. */
class MineMomentTest : AppTest() {
    @Test
    fun myMoments() {
        signIn("13800000001")
        val screen = Robolectric.buildActivity(MineMomentActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("moments") { list.count == 4 }
        assertEquals("五一假期营业时间调整", list.row(0).text(R.id.contentLabel))
        // The drawable object is kept, and identity (!==) later shows that the row has been
        // rebound with a new icon.
        val icon = list.row(1).icon(R.id.lightLabel)
        list.row(1).click(R.id.lightLabel)
        // The icon changes on the app's answer, which comes after the backend has stored the light.
        waitFor("lit") { "u1" in lights("d2") && list.row(1).icon(R.id.lightLabel) !== icon }
        list.row(2).click(R.id.commentLabel)
        assertEquals("d1", shadowOf(screen).nextStartedActivity.getStringExtra("momentId"))
        addMoment("n1", "2024-06-01 10:00:00")
        // pull() calls the refresh listener directly, with no gesture, and the list then refills
        // with the added moment on top.
        screen.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).pull()
        waitFor("refresh") { list.count == 5 && list.row(0).text(R.id.contentLabel) == "n1" }
    }
}
