package com.talrerel.quadenix.android.interfaces.controllers

import com.talrerel.quadenix.core.model.objects.server.Furniture

/**
 * The bookmarks screen's controller: set up by the first screen that attaches, it opens the
 * catalogue and the datasheets of the bookmarked furniture.
 */
interface BookmarksController : ControllerBase {
    val isInitialized: Boolean

    fun openCatalog()

    fun showFurniture(furniture: Furniture, position: Int)
}
