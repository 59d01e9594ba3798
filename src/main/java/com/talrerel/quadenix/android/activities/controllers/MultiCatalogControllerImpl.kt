package com.talrerel.quadenix.android.activities.controllers

import android.os.Bundle
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase.CatalogVisualization
import com.talrerel.quadenix.android.interfaces.controllers.catalog.CatalogTab
import com.talrerel.quadenix.android.interfaces.controllers.catalog.MultiCatalogController
import com.talrerel.quadenix.android.interfaces.controllers.catalog.MultiCatalogListener
import com.talrerel.quadenix.android.runtimeObjects.navigation.catalog.CatalogItem
import com.talrerel.quadenix.core.controller.controllers.BaseControllerImpl

/**
 * The controller of the multi-catalogue: the Collection, Catalogue and Bookmarks tabs, the item
 * each shows, the selected one, and the subtitle of the catalogue shown.
 */
class MultiCatalogControllerImpl(visualization: CatalogVisualization) : BaseControllerImpl(visualization), MultiCatalogController {

    /** The fragments told about the tabs. */
    class Listeners {
        val items = ArrayList<MultiCatalogListener>()

        fun add(listener: MultiCatalogListener) {
            if (listener !in items) items.add(listener)
        }
    }

    val listeners = Listeners()
    var catalogItem: CatalogItem? = null
        set(value) = setItem(CatalogTab.CATALOG, field, value) { field = it }
    var collectionItem: CatalogItem? = null
        set(value) = setItem(CatalogTab.COLLECTION, field, value) { field = it }
    var bookmarksItem: CatalogItem? = null
        set(value) = setItem(CatalogTab.BOOKMARKS, field, value) { field = it }

    /** Whether the catalogue takes the whole width beside the configurator's view. */
    var isFullWidth = false

    private var currentTab: CatalogTab? = null

    /** The tabs that have an item, in the order of the tab bar. */
    val availableTabs: List<CatalogTab>
        get() = CatalogTab.values().filter { itemOf(it) != null }

    /** The tab shown first: the selected one, else the first available. */
    val initialTab: CatalogTab?
        get() = currentTab ?: availableTabs.firstOrNull()

    override fun currentTab() = currentTab

    /** Selects a tab; the fragments rebuild the tab's catalogue when it changes. */
    override fun selectTab(tab: CatalogTab?) {
        if (tab == currentTab) return
        currentTab = tab
        listeners.items.toList().forEach { it.reloadCatalogTab() }
    }

    fun itemOf(tab: CatalogTab) = when (tab) {
        CatalogTab.CATALOG -> catalogItem
        CatalogTab.COLLECTION -> collectionItem
        CatalogTab.BOOKMARKS -> bookmarksItem
    }

    /** The subtitle of the catalogue shown, in the tab bar. */
    fun setSubtitle(subtitle: String?) {
        listeners.items.toList().forEach { it.titleChanged(subtitle, true) }
    }

    private fun setItem(tab: CatalogTab, old: CatalogItem?, new: CatalogItem?, set: (CatalogItem?) -> Unit) {
        set(new)
        if ((old == null) != (new == null)) {
            listeners.items.toList().forEach {
                if (new != null) it.availableTabsChange(tab) else it.availableTabsChange(null, tab)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(bindingKey("TAB"), currentTab)
    }

    override fun onRetrieveInstanceState(savedState: Bundle?) {
        super.onRetrieveInstanceState(savedState)
        currentTab = savedState?.getSerializable(bindingKey("TAB")) as? CatalogTab
    }
}
