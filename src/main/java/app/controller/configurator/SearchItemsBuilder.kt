/*
 * Fills the caller's list with the rows of a shade search form and returns what adding the last
 * row reports. Tags for the given ids are fetched from the catalog, and categorized tags are
 * grouped per category. Plain tags and groups are sorted together, and each becomes one row
 * followed by a separator; a free-text row closes the list. A running position numbers the rows,
 * and each row restores its selection from the chooser's shade search by that position.
 */
package app.controller.configurator

import app.data.Gateways
import com.talrerel.quadenix.core.model.application.Model
import com.talrerel.quadenix.core.model.configuration.ModelConfiguration
import com.talrerel.quadenix.core.model.enums.application.Strings
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.runtime.search.SearchItemBasic
import com.talrerel.quadenix.core.model.objects.runtime.search.SearchItemMultiple
import com.talrerel.quadenix.core.model.objects.runtime.search.SearchItemSeparator
import com.talrerel.quadenix.core.model.objects.runtime.search.SearchItemString
import com.talrerel.quadenix.core.model.objects.server.ServerTag
import com.talrerel.quadenix.core.model.objects.server.ServerTagBase

/**
 * Builds the search items of a shade search.
 */
internal class SearchItemsBuilder(
    private val configuration: Configuration,
    private val tagIds: Set<Long?>,
    private val chooser: ShadeChooser,
    private val items: MutableList<Any?>
) : (AppComponent) -> Boolean {
    // region Implementation -> (AppComponent) -> Boolean
    override fun invoke(owner: AppComponent): Boolean {
        // Example: a plain tag sorted before a group of three sub-items takes 0 and its separator
        // 1. The group then takes 2 and moves the position to 6, its separator takes 6, and the
        // search string takes 7.
        var position = 0

        val simpleTags = mutableListOf<ServerTag>()
        val categorizedTags = hashMapOf<String, ServerTag.ServerTags>()

        // Organise tags.
        Gateways.tags.get()
            .tagsWithIds(configuration.requireCatalog(), tagIds)
            .forEach { tag ->
                if (tag.isCategorized) {
                    val category = tag.categoryOrName()
                    // The first tag of a category creates its ServerTags group, and later tags of
                    // that category are added to that group.
                    categorizedTags[category]?.add(tag) ?: run {
                        categorizedTags[category] = ServerTag.ServerTags(tag)
                    }
                } else {
                    simpleTags.add(tag)
                }
            }

        val search = owner.components.shadeSearch(this.chooser)

        // Tag ordering, simple and categorized tags sorted together.
        val alphabeticallyOrderedTags = mutableListOf<ServerTagBase>().apply {
            addAll(simpleTags)
            addAll(categorizedTags.values)
        }.also { it.sort() }

        val allStringLowercase = Model.instance().text(Strings.SEARCH_ITEM_ALL)
        alphabeticallyOrderedTags.forEach { serverTagBase: ServerTagBase ->
            when (serverTagBase.type()) {
                ServerTagBase.ServerTagType.CATEGORIZED -> {
                    val categoryTags = serverTagBase as ServerTag.ServerTags
                    SearchItemMultiple(
                        configuration.requireCatalog(),
                        allStringLowercase,
                        categoryTags.category(),
                        position
                    ).also { item ->
                        item.addChoices(categoryTags.tags())
                        // A group reserves its own slot plus one slot per sub-item, so addChoices
                        // must run before this line.
                        position += item.subItems().size + 1
                        // item.position is still the group's starting slot, not the advanced
                        // running position.
                        item.loadSelection(search.selectedTagIdsForGroup(item.position))
                        items.add(item)
                    }
                }
                ServerTagBase.ServerTagType.SIMPLE -> {
                    SearchItemBasic(serverTagBase as ServerTag, position++).apply {
                        loadSelection(search.selectedTagIdsForGroup(this.position))
                        items.add(this)
                    }
                }
                else -> throw IllegalArgumentException("Unsupported tag type : " + serverTagBase.type())
            }
            // Every tag or group row gets a separator, including the last one before the search
            // string.
            items.add(SearchItemSeparator(position++))
        }

        // The search-string row is prefilled with the search's current text.
        return items.add(SearchItemString(
            ModelConfiguration.capitalizedWithColon(Strings.SEARCH_STRING_LABEL),
            position
        ).apply {
            setValue(search.currentSearchString())
        })
    }
    // endregion
}
