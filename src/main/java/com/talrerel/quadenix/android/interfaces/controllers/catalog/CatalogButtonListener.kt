package com.talrerel.quadenix.android.interfaces.controllers.catalog

/**
 * Asked by the catalogue controller when its fragment shows: whether the saved navigation is
 * reloaded, and to reload the search panel.
 */
interface CatalogButtonListener {
    fun reloadOldState(): Boolean

    fun reloadSearch()
}
