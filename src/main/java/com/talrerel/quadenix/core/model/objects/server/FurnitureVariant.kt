package com.talrerel.quadenix.core.model.objects.server

import java.io.Serializable

/**
 * One variant of a furniture (another size or finish of the same model).
 */
class FurnitureVariant(private val id: Long, private val name: String) : Serializable {
    fun id() = id

    fun name() = name
}
