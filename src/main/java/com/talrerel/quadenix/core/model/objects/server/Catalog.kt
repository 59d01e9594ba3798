package com.talrerel.quadenix.core.model.objects.server

import java.io.Serializable
import java.math.BigDecimal

/**
 * A catalogue of furniture, with its name, currency, price coefficient and datasheet switch.
 */
open class Catalog(
    private val id: Long,
    private val currency: String?,
    private val priceCoefficient: BigDecimal = BigDecimal.ONE,
    private val datasheet: Boolean = true,
    private val name: String? = null,
    private val primaryBinding: Long? = null,
    private val secondaryBinding: Long? = null,
    private val xDimensionName: String? = null,
    private val yDimensionName: String? = null,
    private val zDimensionName: String? = null
) : Serializable {
    fun id() = id

    fun name() = name ?: ""

    /** The catalogue's currency, "" when it has none. */
    fun safeCurrency() = currency ?: ""

    fun priceCoefficient() = priceCoefficient

    /** Whether its furniture has a datasheet. */
    fun datasheet() = datasheet

    /** The categories its home buttons open, when bound. */
    fun hasPrimaryBinding() = primaryBinding != null

    fun primaryBinding() = primaryBinding!!

    fun hasSecondaryBinding() = secondaryBinding != null

    fun secondaryBinding() = secondaryBinding!!

    /** The names its furniture's three dimensions are shown with; "Width", "Height" and "Depth" when it has none. */
    fun xDimensionName() = xDimensionName ?: "Width"

    fun yDimensionName() = yDimensionName ?: "Height"

    fun zDimensionName() = zDimensionName ?: "Depth"

    override fun equals(other: Any?) = other is Catalog && other.id == id

    override fun hashCode() = id.hashCode()
}
