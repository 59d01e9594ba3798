package com.talrerel.quadenix.core.controller.states

import app.controller.configurator.ChooserSectionData
import com.talrerel.quadenix.core.app.data.configurator.SearchStore
import com.talrerel.quadenix.core.model.enums.enums_3d.Mode3d
import com.talrerel.quadenix.core.model.objects.runtime.search.generic.furnitures.FurnitureSearch
import quadenix.core.controller.states.ProjectState

/**
 * State of the configurator: its 3D mode and the project it shows, the sections of the part
 * chooser shown, whether its screens animate or are paused; the furniture searches saved go
 * through it to their listeners.
 */
class ConfiguratorState : SearchStore {
    var mode3d = Mode3d.VIEWER
    val projectState = ProjectState()
    private val searchListeners = ArrayList<(FurnitureSearch) -> Unit>()

    /** The sections of the part chooser shown, by the configuration they are of. */
    val chooserSections = HashMap<Long, List<ChooserSectionData>>()

    /** Set when the chooser's items came with no chooser screen to show their selection. */
    var selectionRefreshPending = false

    private var animating = false
    private var paused = false

    /** Whether a chooser is opening, animated. */
    fun isAnimating() = animating

    fun setAnimating(animating: Boolean) {
        this.animating = animating
    }

    /** Whether the configurator's screen is paused. */
    fun isPaused() = paused

    fun setPaused(paused: Boolean) {
        this.paused = paused
    }

    /** Where the placing of a chosen item is. */
    enum class ItemLoadingProgress { LOADING, LOADED }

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
