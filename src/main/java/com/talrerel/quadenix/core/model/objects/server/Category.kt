package com.talrerel.quadenix.core.model.objects.server

import com.google.common.base.Optional
import com.talrerel.quadenix.core.data.manager.DataManager
import java.io.Serializable

/**
 * A category of a catalogue; a main category has no parent.
 */
class Category(
    private val id: Long,
    private val catalogId: Long,
    private val parentId: Long?,
    private val name: String,
    private val mainCategory: Boolean
) : Serializable {
    fun id() = id

    fun catalogId() = catalogId

    fun parentId() = parentId

    fun name() = name

    fun isMainCategory() = mainCategory

    /** Its photo, from the catalogue's documents. */
    fun photo(): Optional<Photo> = Optional.fromNullable(DataManager.thumbnails().forCategory(this)?.let { DataManager.thumbnails().photo(it) })

    override fun equals(other: Any?) = other is Category && other.id == id

    override fun hashCode() = id.hashCode()
}
