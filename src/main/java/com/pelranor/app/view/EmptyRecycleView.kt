/*
 * Wraps a RecyclerView in a frame that overlays an image placeholder while the adapter holds no
 * items, and on request a spinner while data loads. The inner list's setAdapter and attach/detach
 * hooks move one shared observer between adapters, and that observer's callbacks add or remove the
 * placeholder. Because the observer does not override onChanged, notifyDataSetChanged leaves the
 * placeholder as it was; only range notifications update it.
 */
package com.pelranor.app.view

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelranor.app.R

private const val TAG = "EmptyRecycleView"

class EmptyRecycleView : FrameLayout {

    /**
     * Built on first use, so no placeholder exists until a notification asks for one.
     */
    private val emptyView by lazy {
        ImageView(context).apply {
            layoutParams = LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER)
            setImageResource(R.drawable.ic_empty)
        }
    }

    val recyclerView: CusRecycleView by lazy {
        CusRecycleView(this, context).apply {
            layoutParams = LayoutParams(MATCH_PARENT, MATCH_PARENT)
            layoutManager = LinearLayoutManager(context)
        }
    }

    constructor(context: Context) : super(context) {
        // The list is added first, so the placeholder and spinner are drawn above it.
        addView(recyclerView)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        addView(recyclerView)
    }

    private val adapterObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            Log.d(TAG, "onItemRangeRemoved() called with: positionStart = [$positionStart], itemCount = [$itemCount]")
            super.onItemRangeRemoved(positionStart, itemCount)
            // Shows the placeholder once the last items are gone.
            handleDataChange()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            Log.d(TAG, "onItemRangeInserted() called with: positionStart = [$positionStart], itemCount = [$itemCount]")
            super.onItemRangeInserted(positionStart, itemCount)
            // Decides from the inserted count alone, not the adapter's total: inserting 3 rows
            // hides the placeholder, and a zero-count insert shows it.
            if (itemCount > 0) {
                removeView(emptyView)
            } else if (!emptyView.isAttachedToWindow) {
                addView(emptyView)
            }
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
            Log.d(TAG, "onItemRangeChanged() called with: positionStart = [$positionStart], itemCount = [$itemCount]")
            super.onItemRangeChanged(positionStart, itemCount)
            // A change leaves the item count as it was, so this only re-syncs the placeholder, and
            // it skips empty ranges.
            if (itemCount > 0) {
                handleDataChange()
            }
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
            Log.d(TAG, "onItemRangeChanged() called with: positionStart = [$positionStart], itemCount = [$itemCount], payload = [$payload]")
            super.onItemRangeChanged(positionStart, itemCount, payload)
            if (itemCount > 0) {
                handleDataChange()
            }
        }
    }

    /**
     * Shows a spinner over the list until the adapter next reports inserted items.
     */
    fun showLoading() {
        // Each call makes a new spinner with its own one-shot observer, so two calls stack two
        // spinners.
        val loadingView = ProgressBar(context).apply {
            layoutParams = LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER)
        }
        addView(loadingView)
        // With no adapter set nothing is registered here, and nothing else removes this spinner.
        recyclerView.adapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                // Fires on the first insert notification, even one with zero items, then
                // unregisters itself.
                removeView(loadingView)
                recyclerView.adapter?.unregisterAdapterDataObserver(this)
            }
        })
    }

    /**
     * Goes by the adapter's full count: after removing the last 2 of 2 rows, itemCount is 0 and
     * the placeholder is added. adapter!! requires an adapter to be set.
     */
    private fun handleDataChange() {
        recyclerView.adapter!!.apply {
            if (itemCount > 0) {
                removeView(emptyView)
            } else if (!emptyView.isAttachedToWindow) {
                addView(emptyView)
            }
        }
    }

    // Hooks the owner's observer into whichever adapter is attached
    class CusRecycleView : RecyclerView {
        private val owner: EmptyRecycleView

        constructor(owner: EmptyRecycleView, context: Context) : super(context) {
            this.owner = owner
        }

        constructor(owner: EmptyRecycleView, context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
            this.owner = owner
        }

        // The adapter that holds the owner's observer, or null while none does.
        private var observed: Adapter<*>? = null

        /**
         * The observer reacts only to later notifications; the new adapter's current contents are
         * not checked here. It moves from the previous adapter to the new one.
         */
        override fun setAdapter(adapter: Adapter<*>?) {
            observed?.unregisterAdapterDataObserver(owner.adapterObserver)
            super.setAdapter(adapter)
            // Registering even while detached sets observed, so onAttachedToWindow then skips
            // registering a second time.
            adapter?.registerAdapterDataObserver(owner.adapterObserver)
            observed = adapter
        }

        /**
         * Registers again on the adapter when the view comes back after a detach.
         */
        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            if (observed == null) {
                adapter?.registerAdapterDataObserver(owner.adapterObserver)
                observed = adapter
            }
        }

        /**
         * Unregisters so the adapter stops calling into the frame while the list is detached, and
         * clears observed so the next attach registers again.
         */
        override fun onDetachedFromWindow() {
            super.onDetachedFromWindow()
            observed?.apply {
                unregisterAdapterDataObserver(owner.adapterObserver)
            }
            observed = null
        }
    }
}
