/*
 * Called with a grid's view holder, it starts an alpha-in animation on the recycler it was built
 * with, whichever holder is passed.
 */
package com.talrerel.quadenix.android.activities.fragments.catalog

import androidx.recyclerview.widget.RecyclerView
import app.glide.request.AnimationStyle
import app.glide.request.ViewAnimator

/** Fades the recycler in, once its items are there. */
class RecyclerViewCallback(private val recycler: RecyclerView) : (CatalogCategoryChildFragment.FurnitureViewHolder) -> Unit {
    override fun invoke(holder: CatalogCategoryChildFragment.FurnitureViewHolder) {
        ViewAnimator.of(recycler, AnimationStyle.ALPHA_IN).start()
    }
}
