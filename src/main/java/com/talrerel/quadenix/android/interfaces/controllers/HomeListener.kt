package com.talrerel.quadenix.android.interfaces.controllers

import com.talrerel.quadenix.android.activities.fragments.home.HomeSlideGridFragment
import com.talrerel.quadenix.android.runtimeObjects.navigation.catalog.CatalogItem

/**
 * A part of the home screen told by the home controller.
 */
interface HomeListener {
    fun onNextPage()

    fun onSlideSelectionChanged(type: HomeSlideGridFragment.HomeSlideSelectionType)

    /** A shortcut asks for the catalogue on this item. */
    fun onCatalogItemSelected(item: CatalogItem) {}
}
