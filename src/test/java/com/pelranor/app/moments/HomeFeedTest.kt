/*
 * Exercises the home feed of MainActivity under Robolectric against the in-process backend held by
 * Host.server, and declares the top-level helpers that the other moment tests in this package also
 * call. The helpers write moments straight into the backend's state and read lights back while
 * holding the server's monitor, advance the paused main looper, scroll a RecyclerView to a row
 * before fetching its holder, and replay touch drags or the refresh callback. Each test signs in,
 * starts a screen, waits until the list fills, and then acts on rows. It checks both what the
 * backend stored and which intents, icons or dialogs the app produced.
 */
package com.pelranor.app.moments

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import backend.Backend
import com.pelranor.app.AppTest
import com.pelranor.app.Host
import com.pelranor.app.R
import com.pelranor.app.dashboard.MainActivity
import com.pelranor.app.dialog.ReportCommentDialog
import com.pelranor.app.view.EmptyRecycleView
import com.pelranor.app.view.PictureGridView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Advances the paused main looper's clock by ms and runs every task that falls due, so posted work
 * and short animations finish inside a test.
 */
internal fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/**
 * The lights are copied with toSet() while the monitor is held, so the caller gets a snapshot that
 * later requests cannot change. An unknown id throws at !!.
 */
internal fun lights(id: String) = synchronized(Host.server) { Host.server.state().moments[id]!!.lights.toSet() }

/**
 * Bypasses publishing: the moment goes in already approved (auditStatus 1) with its id as its
 * content, so a row can be found by its text. Times use the fixed "yyyy-MM-dd HH:mm:ss" form, so
 * comparing them as strings also orders them by time.
 */
internal fun addMoment(id: String, time: String, business: String = "b1") = synchronized(Host.server) {
    Host.server.state().moments[id] = Backend.MomentRec().apply {
        dynamicId = id; businessId = business; content = id; createTime = time; auditStatus = 1
    }
}

/**
 * This is the adapter's total item count, not the number of rows currently laid out.
 */
internal val RecyclerView.count get() = adapter!!.itemCount

/**
 * findViewHolderForAdapterPosition only finds rows that are bound, so the list is scrolled there
 * and idled for layout first. If the row is still unbound, !! throws.
 */
internal fun RecyclerView.row(i: Int): View {
    scrollToPosition(i)
    idle()
    return findViewHolderForAdapterPosition(i)!!.itemView
}

internal fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

internal fun View.click(id: Int) = findViewById<View>(id).performClick()

/**
 * Index 0 of compoundDrawables is the drawable on the left.
 */
internal fun View.icon(id: Int) = findViewById<TextView>(id).compoundDrawables[0]

/**
 * Robolectric's drawable shadow records the resource id the drawable was created from, so the icon
 * can be compared with R.drawable ids.
 */
internal val View.lightRes get() = shadowOf(icon(R.id.lightLabel)).createdFromResId

internal fun View.cell(i: Int): View = findViewById<ViewGroup>(R.id.pictureGridView).getChildAt(i)

/** What a finished pull on the layout calls (its spinner animation does not run here). */
internal fun SwipeRefreshLayout.pull() = (SwipeRefreshLayout::class.java.getDeclaredField("mListener")
    .apply { isAccessible = true }.get(this) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

/** A finger drawn along the view from y [from] to y [to]. */
internal fun View.drag(from: Float, to: Float) {
    // The ten events share t as their down time and are 10 ms apart. (it + 7) / 8 selects DOWN for
    // it = 0, MOVE (2) for it = 1..8 and UP (1) for it = 9. y moves linearly and reaches `to`
    // exactly on the UP event, at it = 9.
    val t = SystemClock.uptimeMillis()
    (0..9).forEach { dispatchTouchEvent(MotionEvent.obtain(t, t + it * 10, listOf(0, 2, 1)[(it + 7) / 8], 100f, from + (to - from) * it / 9, 0)) }
}

/** The home feed with light and preview: moments near the device, paging, refresh and the row actions. */
class HomeFeedTest : AppTest() {
    /**
     * Sign-in runs after the activity object exists but before setup() drives onCreate. Clearing
     * the started activities afterwards leaves only intents started by the test's own actions for
     * nextStartedActivity to return.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).also { signIn("13800000005") }.setup().get()
        .also { shadowOf(it).clearNextStartedActivities() }

    /**
     * EmptyRecycleView wraps the RecyclerView that holds the rows.
     */
    private val MainActivity.list get() = findViewById<EmptyRecycleView>(R.id.momentListView).recyclerView

    @Test
    fun pagesNearestFirstAndRefreshes() {
        (1..6).forEach { addMoment("n$it", "2024-06-0$it 10:00:00") }
        val main = start()
        val smr = main.findViewById<SmartRefreshLayout>(R.id.alSMR)
        // Ten rows before any scrolling means the first page is full; the next step shows a second
        // page adds exactly one more.
        waitFor("page 1") { main.list.count == 10 }
        // All six added moments belong to b1, so they sit at the same distance and fall back to
        // newest first, which puts n6 on top.
        assertEquals("n6", main.list.row(0).text(R.id.contentLabel))
        // Scrolling to the last row puts the list at its end, so the upward drag that follows asks
        // for the next page.
        main.list.row(9)
        smr.drag(500f, 100f)
        // idle() runs inside the condition so that the page request's answer and the footer
        // animation advance on every poll.
        waitFor("page 2") { idle(); main.list.count == 11 }
        assertEquals("上海店开业啦", main.list.row(10).text(R.id.contentLabel))
        addMoment("n7", "2024-06-07 10:00:00")
        // Back at the top, a downward drag (y from 100 to 600) is a pull to refresh.
        main.list.row(0)
        smr.drag(100f, 600f)
        // A refresh reloads from the first page, so the count falls back to 10 and the newly added
        // n7 comes first.
        waitFor("refresh") { idle(); main.list.count == 10 && main.list.row(0).text(R.id.contentLabel) == "n7" }
    }

    @Test
    fun rowActions() {
        val main = start()
        // No moments are added here, so the five rows are the ones this user sees from the seed.
        waitFor("feed") { main.list.count == 5 }
        assertEquals("后厨揭秘", main.list.row(0).text(R.id.contentLabel))
        main.list.row(0).click(R.id.lightLabel)
        // Waits for both the backend, which has stored u5 (the signed-in user) on d2, and the
        // row's icon, which has switched to light_1.
        waitFor("lit") { "u5" in lights("d2") && main.list.row(0).lightRes == R.drawable.light_1 }
        main.list.row(0).click(R.id.lightLabel)
        waitFor("off") { "u5" !in lights("d2") && main.list.row(0).lightRes == R.drawable.light }
        (main.list.row(0).cell(0) as ViewGroup).getChildAt(0).performClick()
        assertEquals("video/*", shadowOf(main).nextStartedActivity.type)
        val d1 = main.list.row(1)
        d1.cell(1).performClick()
        // Tapping d1's second picture opens its URL, which ends in photo_2.png.
        assertTrue(shadowOf(main).nextStartedActivity.data.toString().endsWith("photo_2.png"))
        d1.click(R.id.commentLabel)
        assertEquals("d1", shadowOf(main).nextStartedActivity.getStringExtra("momentId"))
        d1.click(R.id.shareLabel)
        // The started intent carries the real share intent in EXTRA_INTENT, as a chooser does. Its
        // text is the row's content.
        val share = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(d1.text(R.id.contentLabel), share.getStringExtra(Intent.EXTRA_TEXT))
        d1.click(R.id.moreButton)
        // Idling lets the fragment transaction commit, so the dialog shows up in the fragment
        // manager.
        idle()
        assertTrue(main.supportFragmentManager.fragments.any { it is ReportCommentDialog })
        // Pictures given twice before the grid is laid out show once.
        val grid = PictureGridView(main).apply { repeat(2) { images = listOf("a.png", "b.png") } }
        main.findViewById<ViewGroup>(android.R.id.content).addView(grid)
        idle()
        // Two children rather than four shows that the second assignment replaced the first
        // instead of adding to it.
        assertEquals(2, grid.childCount)
    }
}
