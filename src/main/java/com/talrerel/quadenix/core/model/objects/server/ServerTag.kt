package com.talrerel.quadenix.core.model.objects.server

import java.io.Serializable

/**
 * A tag of the catalogue's shades, in a category of tags (such as "Colour") or on its own.
 */
class ServerTag(private val id: Long, private val name: String, private val category: String?) : ServerTagBase(), Serializable {
    fun id() = id

    fun name() = name

    val isCategorized: Boolean
        get() = !category.isNullOrBlank()

    /** Its category, else its name. */
    fun categoryOrName() = if (isCategorized) category!! else name

    override fun type() = ServerTagType.SIMPLE

    override fun sortName() = name

    /** The tags of one category. */
    class ServerTags(first: ServerTag) : ServerTagBase() {
        private val tags = mutableListOf(first)

        fun add(tag: ServerTag) = tags.add(tag)

        fun category() = tags[0].categoryOrName()

        /** Its tags, by name. */
        fun tags(): List<ServerTag> = tags.sorted()

        override fun type() = ServerTagType.CATEGORIZED

        override fun sortName() = category()
    }
}
