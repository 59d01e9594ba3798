package com.talrerel.quadenix.android.activities.fragments.datasheet

import androidx.recyclerview.widget.RecyclerView

/** Moves the datasheet's top photo up at half the speed its list scrolls. */
class DescriptionScrollListener(private val fragment: DatasheetFragment) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        fragment.withViews { scrollChanged(dy) }
    }
}
