package com.talrerel.quadenix.core.model.objects.server

import java.io.Serializable
import java.math.BigDecimal

/**
 * What a furniture's datasheet shows besides its name and reference, as the cache database holds
 * it: its catalogue and collection, whether it can be shown in 3D and added to the cart, its
 * price and ecotax, its measures (lengths in millimetres, volume in cubic metres, weights in
 * kilograms), its texts, its dynamic fields, its album photos, its assembly (set of accessory
 * locations), whether it is modular (built of accessories), its short description and whether it
 * is a room. All absent by default.
 */
class FurnitureDetails(
    val catalog: Catalog? = null,
    val collectionId: Long? = null,
    val displayable: Boolean = true,
    val canBeAddedToCart: Boolean = true,
    val price: BigDecimal? = null,
    val ecotax: BigDecimal? = null,
    val width: Double? = null,
    val height: Double? = null,
    val depth: Double? = null,
    val diameter: Double? = null,
    val volume: Double? = null,
    val weight: Double? = null,
    val maxLoad: Double? = null,
    val symbols: String? = null,
    val size: String? = null,
    val colors: String? = null,
    val materials: String? = null,
    val parcelCount: Int? = null,
    val description: String? = null,
    val dynamicFields: List<DynamicField> = emptyList(),
    val albumPhotos: List<Photo> = emptyList(),
    val assemblyId: Long? = null,
    val isModular: Boolean = false,
    val shortDescription: String? = null,
    val defaultShadeCategoryId: Long? = null,
    val isRoom: Boolean = false
) : Serializable
