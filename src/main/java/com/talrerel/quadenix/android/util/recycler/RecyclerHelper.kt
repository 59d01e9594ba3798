package com.talrerel.quadenix.android.util.recycler

import android.graphics.Rect
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Sets up the app's recyclers and keeps their scroll position.
 */
object RecyclerHelper {

    /** Shows the adapter in the recycler as a grid, one column until [GridHelper.setColumns]. */
    fun grid(recycler: RecyclerView, adapter: RecyclerView.Adapter<*>, orientation: Int): GridHelper =
        GridHelper(recycler, adapter, orientation)

    /** Runs the action with the position when there is one and the adapter holds it. */
    @Suppress("UNUSED_PARAMETER")
    fun restorePosition(fragment: Fragment, adapter: AbstractAdapter<*>, position: Int?, action: (Int) -> Unit) {
        if (position != null && position >= 0 && position < adapter.itemCount) {
            action(position)
        }
    }

    /** Hands the position the provider gives to the saver. */
    @Suppress("UNUSED_PARAMETER")
    fun savePosition(fragment: Fragment, provider: () -> Int?, saver: (Int?) -> Unit) {
        saver(provider())
    }

    /**
     * A recycler shown as a grid: its columns, the margin around its items, and the view shown
     * instead when the adapter's data came empty.
     */
    class GridHelper internal constructor(
        private val recycler: RecyclerView,
        private val adapter: RecyclerView.Adapter<*>,
        orientation: Int
    ) {
        val layoutManager = GridLayoutManager(recycler.context, 1, orientation, false)
        private var margin: RecyclerView.ItemDecoration? = null
        private var dataReceived = false

        /** Shown when the adapter is empty once its data came, hidden otherwise. */
        var emptyView: View? = null
            set(value) {
                field = value
                updateEmptyView()
            }

        init {
            recycler.layoutManager = layoutManager
            recycler.adapter = adapter
            (adapter as? AbstractAdapter<*>)?.dataListeners?.add(object : AbstractAdapter.AdapterDataListener {
                override fun onDataReady() {
                    dataReceived = true
                    updateEmptyView()
                }
            }) ?: adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                // Another adapter's data came when it tells that its items changed
                override fun onChanged() {
                    dataReceived = true
                    updateEmptyView()
                }
            })
        }

        /** Whether the items' changes are animated. */
        var shouldAnimate = true
            set(value) {
                field = value
                if (!value) recycler.itemAnimator = null
            }

        fun setColumns(n: Int) {
            layoutManager.spanCount = n
        }

        /** Adds the listener to the adapter's, once. */
        fun setDataListener(listener: AbstractAdapter.AdapterDataListener) {
            val listeners = (adapter as AbstractAdapter<*>).dataListeners
            if (listener !in listeners) listeners.add(listener)
        }

        /** Puts half the margin on each side of every item, so two items are px apart. */
        fun setItemsMargin(px: Int) {
            margin?.let { recycler.removeItemDecoration(it) }
            val decoration = ItemsMargin(px)
            recycler.addItemDecoration(decoration)
            margin = decoration
        }

        private fun updateEmptyView() {
            emptyView?.visibility = if (dataReceived && adapter.itemCount == 0) View.VISIBLE else View.GONE
        }
    }

    private class ItemsMargin(private val px: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val half = px / 2
            outRect.set(half, half, px - half, px - half)
        }
    }
}
