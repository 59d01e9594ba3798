/*
 * Keeps each configuration's chooser sections in the shared configurator state, keyed by
 * configuration instance id, and passes load progress and choices on to the registered
 * ChooserItemsListener screens. load wraps a results Single. On subscribe it marks loading and
 * starts each listener's loading. On success it clears the stored sections of every configuration,
 * stores the new ones and pushes the flattened items to the listeners. sections, selectedItems and
 * choose then read that stored list and take the chooser configuration from its first section, so
 * until a load has succeeded for that id they give an empty list or do nothing.
 */
package com.talrerel.quadenix.android.activities.controllers

import app.analytics.AppHolder
import app.analytics.ConfiguratorSettings
import app.controller.configurator.AppComponent
import app.controller.configurator.ChooserSectionData
import app.controller.configurator.ConfiguratorControllerImpl
import app.controller.configurator.ConfiguratorHelper.ChooserResults
import app.controller.configurator.ConfiguratorHelper.ChooserType
import com.talrerel.quadenix.android.interfaces.controllers.ChooserController
import com.talrerel.quadenix.android.interfaces.controllers.ChooserItemsListener
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.core.controller.controllers.BaseControllerImpl
import com.talrerel.quadenix.core.controller.states.ConfiguratorState
import com.talrerel.quadenix.core.data.CoreModule
import com.talrerel.quadenix.core.model.interfaces.Modifiable
import com.talrerel.quadenix.core.model.objects.runtime.PartChooserItem
import io.reactivex.Single

/**
 * A part chooser of the configurator: it loads the chooser's sections of a configuration into the
 * configurator's state and tells its screens; it places the item chosen on the configuration.
 */
class ChooserControllerImpl(instanceKey: ControllerBase.ControllerInstanceKey) : BaseControllerImpl(instanceKey), ChooserController {
    /**
     * The registered screens. addListener skips duplicates, and every notification walks a copy
     * (toList), so a listener may add or remove itself while it is being called.
     */
    private val listeners = ArrayList<ChooserItemsListener>()
    private var loaded = false

    override var loadingRequested = false

    override val loadingBackgroundColor: Int? = R.color.background_transparent

    /**
     * Read again on every access from the app holder, so the sections live in the app-wide
     * configurator state rather than in this controller; the cast requires the app state to be an
     * AppComponent.
     */
    override val appState: ConfiguratorState
        get() = (AppHolder.state() as AppComponent).configuratorState

    private val configurator: ConfiguratorControllerImpl
        get() = ConfiguratorSettings.controller() as ConfiguratorControllerImpl

    /**
     * Keeps only the sections whose isSearchResult equals the flag; an id with no stored sections
     * gives an empty list.
     */
    override fun sections(configurationId: Long, searchResults: Boolean): List<ChooserSectionData> =
        appState.chooserSections[configurationId].orEmpty().filter { it.chooserSection.get().isSearchResult == searchResults }

    override fun isLoaded() = loaded

    override fun setLoaded(loaded: Boolean) {
        this.loaded = loaded
    }

    /** A load that starts makes the sections not loaded. */
    override fun setLoading(loading: Boolean) {
        if (loading) loaded = false
    }

    /**
     * Clears the sections of all configurations, not only one id.
     */
    override fun resetItems() = appState.chooserSections.clear()

    override fun addListener(listener: ChooserItemsListener) {
        if (listener !in listeners) listeners.add(listener)
    }

    override fun removeListener(listener: ChooserItemsListener) {
        listeners.remove(listener)
    }

    /**
     * The sections of the configuration, once the results come, in place of the chooser's shown
     * before; the screens see the loading, then the sections.
     */
    fun load(configurationId: Long, results: Single<ChooserResults>): Single<ChooserResults> = results
        .doOnSubscribe {
            setLoading(true)
            loadingRequested = true
            listeners.toList().forEach(ChooserItemsListener::startLoading)
        }
        .doOnSuccess { found ->
            resetItems()
            // resetItems just above wiped every id, so after this only configurationId has
            // sections.
            appState.chooserSections[configurationId] = found.sectionsData
            // True only when no listener was told about these items.
            appState.selectionRefreshPending = listeners.isEmpty()
            // Each listener gets the items of all sections, flattened in section order, then
            // refreshes and stops loading, in that order.
            listeners.toList().forEach {
                it.onItemsReady(found.sectionsData.flatMap(ChooserSectionData::items))
                it.refreshContent()
                it.stopLoading()
            }
        }

    /** The items of the configuration's sections that are on it. */
    override fun selectedItems(configurationId: Long): List<PartChooserItem> {
        val sections = appState.chooserSections[configurationId].orEmpty()
        // The chooser configuration comes from the first section; with no sections nothing is
        // selected.
        val chooser = sections.firstOrNull()?.chooserConfiguration ?: return emptyList()
        val configuration = configurator.scene.configurations.withInstanceId(configurationId).orNull() ?: return emptyList()
        // Themes are worked out from the sections alone, but they still return empty when the
        // configuration id is unknown, because of the lookup above.
        return when (chooser.type) {
            ChooserType.SHADES -> configurator.helper.selectedShades(chooser, configuration, sections)
            ChooserType.ACCESSORIES -> configurator.helper.selectedAccessories(chooser, configuration, sections)
            ChooserType.THEMES -> configurator.helper.selectedThemes(sections)
        }
    }

    override fun loadTargets(configurationId: Long, accessories: List<Modifiable>) {
        // An unknown configuration id does nothing; otherwise the data layer fills the given
        // accessories' targets from the configuration's catalog.
        val configuration = configurator.scene.configurations.withInstanceId(configurationId).orNull() ?: return
        CoreModule.dataLayer().fillTargets(configuration.catalog(), accessories)
    }

    /** Places the item on the configuration; the screens show the new selection. */
    override fun choose(item: PartChooserItem, configurationId: Long) {
        // Without loaded sections for this id the choice is ignored.
        val chooser = appState.chooserSections[configurationId]?.firstOrNull()?.chooserConfiguration ?: return
        configurator.chooseInToolbox(item, chooser.sections)
        listeners.toList().forEach(ChooserItemsListener::refreshContent)
    }
}
