package com.talrerel.quadenix.core.model.objects.runtime.search.shades

/**
 * A search among the shades and themes of a dressing.
 */
class ShadeSearch {
    /** What a search looks for: tag ids by tag category (one of each must match) and free text. */
    class ShadeSearchOutput(private val tags: List<Collection<Long>>, private val text: String?) {
        fun hasTags() = tags.isNotEmpty()

        fun tags() = tags

        fun hasText() = !text.isNullOrEmpty()

        fun text() = text ?: ""
    }
}
