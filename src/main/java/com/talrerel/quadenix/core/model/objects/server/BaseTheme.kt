package com.talrerel.quadenix.core.model.objects.server

import com.google.common.base.Optional
import com.talrerel.quadenix.core.model.interfaces.parts.FurniturePart
import java.io.Serializable
import java.math.BigDecimal

/**
 * A theme: a named set of parts applied together. Without a reference of its own, it is known by
 * its parts' references.
 */
abstract class BaseTheme<T : FurniturePart>(
    private val id: Long,
    private val name: String,
    private val reference: String?,
    private val family: String?,
    private val links: List<T>,
    private val price: BigDecimal? = null
) : Serializable {
    fun id() = id

    fun name() = name

    fun reference() = reference

    fun family(): Optional<String> = Optional.fromNullable(family)

    fun links() = links

    /** Whether it has a price of its own. */
    fun hasPrice() = price != null

    /** Its own price, which replaces its parts' when positive; zero without one. */
    fun price(): BigDecimal = price ?: BigDecimal.ZERO

    /** Whether it is sold at its own price rather than its parts'. */
    fun useThemePrice() = price().signum() > 0
}
