package com.talrerel.quadenix.android.runtimeObjects.navigation.choosers

import app.controller.configurator.ChooserSectionData
import com.talrerel.quadenix.core.controller.states.ConfiguratorState
import java.io.Serializable

/**
 * What a part chooser shows of a configuration: its sections or its search results, none when
 * the item count is negative, and only one section when restricted to it.
 */
open class ChooserNavigationItem(
    val contentType: ContentType,
    val itemCount: Int?,
    private val restrictedSectionNumber: Int?,
    private val configurationId: Long
) : Serializable {

    enum class ContentType {
        SECTIONS,
        SEARCH_RESULTS;

        fun displaysSearchResults() = this == SEARCH_RESULTS
    }

    fun configurationId() = configurationId

    /** The section it is restricted to, among the chooser's sections in the state; none when it is not. */
    fun restrictedSection(state: ConfiguratorState): ChooserSectionData? = restrictedSectionNumber?.let { number ->
        state.chooserSections[configurationId]?.firstOrNull { it.chooserSection.get().number == number }
    }
}
