package com.talrerel.quadenix.core.controller.states

import com.talrerel.quadenix.core.app.data.configurator.SearchStore
import com.talrerel.quadenix.core.model.enums.enums_3d.Mode3d
import com.talrerel.quadenix.core.model.objects.runtime.search.generic.furnitures.FurnitureSearch
import quadenix.core.controller.states.ProjectState

/**
 * State of the configurator: its 3D mode and the project it shows; the furniture searches saved
 * go through it to their listeners.
 */
class ConfiguratorState : SearchStore {
    var mode3d = Mode3d.VIEWER
    val projectState = ProjectState()
    private val searchListeners = ArrayList<(FurnitureSearch) -> Unit>()

    /** The listeners get a copy of the search. */
    override fun saveSearch(search: FurnitureSearch) {
        val saved = search.copy()
        searchListeners.toList().forEach { it(saved) }
    }

    override fun addSearchListener(listener: (FurnitureSearch) -> Unit) {
        searchListeners.add(listener)
    }

    override fun removeSearchListener(listener: (FurnitureSearch) -> Unit) {
        searchListeners.remove(listener)
    }
}
