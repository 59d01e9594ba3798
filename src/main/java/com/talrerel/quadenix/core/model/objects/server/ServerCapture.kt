package com.talrerel.quadenix.core.model.objects.server

import java.io.Serializable

/**
 * A capture of the catalogue: a photo of a furnished scene listed in a category, opened in the
 * configurator.
 */
class ServerCapture(private val id: Long, private val name: String, private val categoryId: Long) : CategoryChild, Serializable {
    override fun id() = id

    override fun name() = name

    fun categoryId() = categoryId

    override fun equals(other: Any?) = other is ServerCapture && other.id == id

    override fun hashCode() = id.hashCode()
}
