package com.talrerel.quadenix.android.activities.fragments.catalog

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * The first visible position of the recycler's list or grid; null when nothing is visible or the
 * recycler has another layout manager.
 */
class RecyclerPositionProvider(
    @Suppress("unused") private val fragment: Fragment,
    private val recycler: RecyclerView
) : () -> Int? {
    override fun invoke(): Int? {
        // A GridLayoutManager is a LinearLayoutManager
        val layoutManager = recycler.layoutManager as? LinearLayoutManager ?: return null
        val position = layoutManager.findFirstVisibleItemPosition()
        return if (position == RecyclerView.NO_POSITION) null else position
    }
}
