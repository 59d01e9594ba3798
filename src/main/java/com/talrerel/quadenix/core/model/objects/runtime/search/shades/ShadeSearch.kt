package com.talrerel.quadenix.core.model.objects.runtime.search.shades

import app.controller.configurator.ConfiguratorHelper.ChooserType

/**
 * A search among the shades and themes of a dressing: the tags ticked in each group of the search
 * panel, by the group's position, and the text typed.
 */
class ShadeSearch {
    private val selectedTags = LinkedHashMap<Int, Set<Long>>()
    private var searchString = ""

    fun selectedTagIdsForGroup(position: Int): Set<Long> = selectedTags[position] ?: emptySet()

    fun selectTags(position: Int, tagIds: Set<Long>) {
        if (tagIds.isEmpty()) selectedTags.remove(position) else selectedTags[position] = tagIds
    }

    fun currentSearchString() = searchString

    fun setSearchString(text: String) {
        searchString = text.trim()
    }

    /** What it looks for: one of the ticked tags of each group, and the text. */
    fun simplifiedOutput() = ShadeSearchOutput(selectedTags.values.toList(), searchString)

    /** What a search looks for: tag ids by tag category (one of each must match) and free text. */
    class ShadeSearchOutput(private val tags: List<Collection<Long>>, private val text: String?) {
        fun hasTags() = tags.isNotEmpty()

        fun tags() = tags

        fun hasText() = !text.isNullOrEmpty()

        fun text() = text ?: ""

        /** Whether it applies to a section of this type: tags and text search shades and themes only. */
        fun matchesSection(type: ChooserType) = !(hasTags() || hasText()) || type != ChooserType.ACCESSORIES

        companion object {
            fun empty() = ShadeSearchOutput(emptyList(), null)
        }
    }
}
