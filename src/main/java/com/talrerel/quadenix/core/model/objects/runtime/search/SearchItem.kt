package com.talrerel.quadenix.core.model.objects.runtime.search

import com.talrerel.quadenix.core.model.objects.server.Catalog
import com.talrerel.quadenix.core.model.objects.server.ServerTag

/**
 * A line of a shade search panel, at its position: a tag, a category of tags, a separator or the
 * text field.
 */
abstract class SearchItem(val position: Int)

/** A tag to tick. */
class SearchItemBasic(val tag: ServerTag, position: Int) : SearchItem(position) {
    var isSelected = false

    fun loadSelection(selectedTagIds: Collection<Long>) {
        isSelected = tag.id() in selectedTagIds
    }
}

/** A category of tags, with its "all" choice; its choices take the positions after its own. */
class SearchItemMultiple(val catalog: Catalog, val allLabel: String, val category: String, position: Int) : SearchItem(position) {
    private val subItems = ArrayList<SearchItemBasic>()

    fun addChoices(tags: List<ServerTag>) {
        tags.forEach { subItems.add(SearchItemBasic(it, position + subItems.size + 1)) }
    }

    fun subItems(): List<SearchItemBasic> = subItems

    fun loadSelection(selectedTagIds: Collection<Long>) = subItems.forEach { it.loadSelection(selectedTagIds) }
}

class SearchItemSeparator(position: Int) : SearchItem(position)

/** The free text field. */
class SearchItemString(val label: String, position: Int) : SearchItem(position) {
    var value = ""
        private set

    fun setValue(value: String) {
        this.value = value
    }
}
