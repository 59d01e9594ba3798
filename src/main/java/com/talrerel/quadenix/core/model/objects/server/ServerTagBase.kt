package com.talrerel.quadenix.core.model.objects.server

/**
 * A tag, or a category of tags, of a shade search; they sort by name, ignoring case.
 */
abstract class ServerTagBase : Comparable<ServerTagBase> {
    enum class ServerTagType { SIMPLE, CATEGORIZED }

    abstract fun type(): ServerTagType

    protected abstract fun sortName(): String

    override fun compareTo(other: ServerTagBase) = sortName().compareTo(other.sortName(), ignoreCase = true)
}
