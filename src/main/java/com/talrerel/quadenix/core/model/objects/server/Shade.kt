package com.talrerel.quadenix.core.model.objects.server

import com.talrerel.quadenix.core.model.enums.enums_3d.ModelType
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * A shade (fabric, finish) covering a zone. A shade sold by units of [unitSurface] takes as many
 * units as its zone's surface needs.
 */
class Shade(
    id: Long,
    reference: String,
    name: String,
    description: String?,
    family: String?,
    price: BigDecimal?,
    ecotax: BigDecimal?,
    photo: Photo?,
    position: Long,
    private val categories: List<ShadeCategory>,
    private val unitSurface: BigDecimal?
) : BasePart<Zone>(id, reference, name, description, family, price, ecotax, photo, position) {
    /** How far it is turned on its zone, in degrees; null when never turned. */
    var rotationOffset: Float? = null

    override fun partType() = ModelType.shade

    override fun nameWithCategories(): String =
        (categories.map { it.name() } + name()).joinToString(" / ")

    /** Its categories and all their parents. */
    fun shadeCategoriesWithAllParents(): List<ShadeCategory> =
        categories.flatMap { category -> generateSequence(category) { it.parent().orNull() }.toList() }.distinct()

    /** The categories it is filed in directly. */
    fun shadeCategories() = categories

    /** The surface of its zone, if known. */
    fun surfaceToFill(): BigDecimal? = parentTarget().orNull()?.surface()

    /** How many units cover its zone; null when it is not sold by units or the surface is unknown. */
    fun unitCount(): Int? {
        val surface = surfaceToFill() ?: return null
        val unit = unitSurface?.takeIf { it.signum() > 0 } ?: return null
        return surface.divide(unit, 0, RoundingMode.CEILING).toInt()
    }

    /** Whether it is sold by units and their count is known; with [withPrice], its price too. */
    fun hasUnitDetails(withPrice: Boolean): Boolean = unitCount() != null && (!withPrice || hasPrice())
}
