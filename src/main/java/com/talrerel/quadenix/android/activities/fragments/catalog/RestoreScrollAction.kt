package com.talrerel.quadenix.android.activities.fragments.catalog

import androidx.recyclerview.widget.RecyclerView

/** Scrolls the recycler to a saved position. */
class RestoreScrollAction(private val recycler: RecyclerView) : (Int) -> Unit {
    override fun invoke(position: Int) {
        recycler.scrollToPosition(position)
    }
}
