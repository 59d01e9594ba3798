package com.talrerel.quadenix.android.interfaces.controllers.catalog

import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase
import com.talrerel.quadenix.core.model.objects.server.Furniture

/**
 * The controller of a catalogue screen: its navigation, its bottom buttons and search, and what
 * its items open. The catalogue's fragments register to it while attached.
 */
interface CatalogController : ControllerBase {

    /** How the catalogue is laid out: the whole screen, or beside the configurator's view. */
    enum class Layout { FULLSCREEN, VISUALIZATION }

    /** The screens of the bottom bar. */
    enum class Screen { BACK, SEARCH, SEE_ALL }

    /** Where the catalogue shows. */
    enum class Mode { HOME, DRAWER, VISUALIZATION, FULLSCREEN }

    fun register(listener: Any)

    fun unregister(listener: Any)

    fun longClickFurniture(furniture: Furniture, position: Int)
}
