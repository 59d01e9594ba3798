package com.talrerel.quadenix.core.model.objects.server

import java.io.Serializable

/**
 * The tags of an assembly location: locations sharing a tag take the same accessories.
 */
class AssemblyTags(private val tags: Set<String>) : Serializable {
    fun isCompatibleWith(other: AssemblyTags): Boolean = tags.any { it in other.tags }
}
