package com.talrerel.quadenix.core.model.objects.server

import com.google.common.base.Optional
import com.talrerel.quadenix.core.model.interfaces.parts.FurniturePart
import java.io.Serializable

/**
 * A theme: a named set of parts applied together. Without a reference of its own, it is known by
 * its parts' references.
 */
abstract class BaseTheme<T : FurniturePart>(
    private val id: Long,
    private val name: String,
    private val reference: String?,
    private val family: String?,
    private val links: List<T>
) : Serializable {
    fun id() = id

    fun name() = name

    fun reference() = reference

    fun family(): Optional<String> = Optional.fromNullable(family)

    fun links() = links
}
