package com.talrerel.quadenix.android.util.views

import android.view.View
import com.talrerel.quadenix.android.util.recycler.AbstractAdapter

/**
 * The loading views of the app's lists: the layout item_loading, included where a list loads.
 */
object LoadingViewUtils {

    /** Shows or hides a loading layout, by hand or when an adapter's data comes. */
    class LoadingView(val layout: View) {
        val view get() = layout

        fun show() {
            layout.visibility = View.VISIBLE
        }

        fun hide() {
            layout.visibility = View.GONE
        }

        /** Shown while the adapter has no items, hidden otherwise. */
        fun showIfEmpty(adapter: AbstractAdapter<*>) = showFor(adapter.isEmpty())

        fun showFor(shown: Boolean) = if (shown) show() else hide()

        /** Hides this view each time the adapter's data comes. */
        fun bindAdapter(adapter: AbstractAdapter<*>) {
            adapter.dataListeners.add(object : AbstractAdapter.AdapterDataListener {
                override fun onDataReady() = hide()
            })
        }
    }
}
