package com.talrerel.quadenix.android.interfaces.controllers.datasheet

import app.controllers.DefaultAlbumController.ListenerSet
import com.talrerel.quadenix.android.activities.fragments.BaseFragment
import com.talrerel.quadenix.android.adapters.FurnitureDescriptionAdapter.FurnitureDescViews
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.runtime.ParametricInformation

/**
 * Loads the furniture of a datasheet and tells its listeners ([DatasheetBaseListener],
 * [DatasheetAlbumListener]) when it is ready and when its album closes.
 */
interface DatasheetController {
    /** Whether a datasheet fragment attached it already. */
    var attached: Boolean

    /** The key of the catalogue the datasheet shows in. */
    val mode: ControllerBase.CatalogVisualization

    val listeners: ListenerSet<Any>

    /** The loaded datasheet. */
    val data: Datasheet

    fun attach(mode: BaseFragment.DisplayMode)

    /** Loads the furniture, with the parametric values it was chosen with. */
    fun load(furnitureId: Long, parametricInformation: ParametricInformation?)

    fun removeListener(listener: Any)

    /** The album shown over the datasheet closes. */
    fun requestCloseAlbum()

    /** A datasheet: its configuration and the rows it shows, in order, once loaded. */
    class Datasheet {
        var configuration: Configuration? = null
            internal set
        var views: List<FurnitureDescViews> = emptyList()
            internal set

        fun isLoaded() = configuration != null

        fun hasMainPhoto() = configuration?.furniture()?.mainPhoto()?.isPresent == true
    }
}
