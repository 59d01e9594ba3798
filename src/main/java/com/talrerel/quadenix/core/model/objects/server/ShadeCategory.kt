package com.talrerel.quadenix.core.model.objects.server

import com.google.common.base.Optional
import java.io.Serializable

/**
 * A category of shades, inside its parent category if any. Two categories are equal when their
 * ids are.
 */
class ShadeCategory(
    private val id: Long,
    private val name: String,
    private val photo: Photo?,
    private val parent: ShadeCategory?
) : Serializable {
    fun id() = id

    fun name() = name

    fun photo(): Optional<Photo> = Optional.fromNullable(photo)

    fun parent(): Optional<ShadeCategory> = Optional.fromNullable(parent)

    fun copy() = ShadeCategory(id, name, photo, parent)

    override fun equals(other: Any?) = other is ShadeCategory && other.id == id

    override fun hashCode() = id.hashCode()
}
