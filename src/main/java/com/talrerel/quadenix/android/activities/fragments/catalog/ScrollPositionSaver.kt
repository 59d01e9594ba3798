package com.talrerel.quadenix.android.activities.fragments.catalog

import com.talrerel.quadenix.android.runtimeObjects.navigation.catalog.CatalogItem

/** Keeps a scroll position in the catalog item, to restore it when the item is shown again. */
class ScrollPositionSaver(private val item: CatalogItem) : (Int?) -> Unit {
    override fun invoke(position: Int?) {
        item.scrollPosition = position
    }
}
