package com.talrerel.quadenix.android.interfaces.controllers

import androidx.annotation.ColorRes
import app.controller.configurator.ChooserSectionData
import com.talrerel.quadenix.core.controller.states.ConfiguratorState
import com.talrerel.quadenix.core.model.interfaces.Modifiable
import com.talrerel.quadenix.core.model.objects.runtime.PartChooserItem

/**
 * A part chooser of the configurator: the sections it loaded for a configuration, and their loading.
 */
interface ChooserController : ControllerBase {
    /** The configurator's state, which holds the sections of the chooser shown. */
    val appState: ConfiguratorState

    /** The colour behind the loading indicator; the layout's when null. */
    @get:ColorRes
    val loadingBackgroundColor: Int?

    /** Set while a load was asked for and has not ended. */
    var loadingRequested: Boolean

    /** The configuration's sections: those of its search results, or the others. */
    fun sections(configurationId: Long, searchResults: Boolean): List<ChooserSectionData>

    fun isLoaded(): Boolean

    fun setLoaded(loaded: Boolean)

    fun setLoading(loading: Boolean)

    /** Forgets the loaded sections. */
    fun resetItems()

    /** The items of the configuration's sections that are on it. */
    fun selectedItems(configurationId: Long): List<PartChooserItem>

    /** Reads the zones of the accessories the configuration's chooser shows. */
    fun loadTargets(configurationId: Long, accessories: List<Modifiable>)

    /** Places the item on the configuration. */
    fun choose(item: PartChooserItem, configurationId: Long)

    fun addListener(listener: ChooserItemsListener)

    fun removeListener(listener: ChooserItemsListener)
}
