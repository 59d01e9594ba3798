package com.talrerel.quadenix.core.app.data.configurator

import com.talrerel.quadenix.core.model.objects.runtime.search.generic.furnitures.FurnitureSearch

/**
 * Where a furniture search is saved: its listeners get each one.
 */
interface SearchStore {
    fun saveSearch(search: FurnitureSearch)

    fun addSearchListener(listener: (FurnitureSearch) -> Unit)

    fun removeSearchListener(listener: (FurnitureSearch) -> Unit)
}
