package com.talrerel.quadenix.core.model.objects.server

import app.wrap.AppContext
import com.google.common.base.Optional
import com.talrerel.quadenix.core.data.manager.DataManager
import com.talrerel.quadenix.core.images.ImageScaleType
import com.talrerel.quadenix.core.model.enums.enums_3d.Mode3d
import com.talrerel.quadenix.core.model.objects.runtime.search.generic.furnitures.FurnitureFields
import java.io.Serializable
import java.math.BigDecimal

/**
 * A catalogue of furniture, with its name, currency, price coefficient, datasheet switch, 3D mode
 * and how the part choosers show its photos.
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
    private val zDimensionName: String? = null,
    private val mode3d: String? = null,
    private val accessoriesPhotoStyle: String? = null,
    private val shadesPhotoStyle: String? = null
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

    /** How its furniture is shown in 3D: the mode of its server value, VIEWER when it has none or an unknown one. */
    fun mode3d(): Mode3d = Mode3d.fromValue(mode3d) ?: Mode3d.VIEWER

    /** How the accessories' photos fill the choosers' items: FIT_CENTER unless the catalogue says otherwise. */
    fun accessoriesPhotoStyle() = photoStyle(accessoriesPhotoStyle)

    /** How the shades' and themes' photos fill the choosers' items. */
    fun shadesPhotoStyle() = photoStyle(shadesPhotoStyle)

    private fun photoStyle(value: String?) = ImageScaleType.values().firstOrNull { it.name.equals(value, true) } ?: ImageScaleType.FIT_CENTER

    /** The font its symbols and its dynamic fields' icons are drawn with, if it has one. */
    fun symbolsFont(): Optional<Document> = Optional.fromNullable(DataManager.thumbnails().fontOf(this))

    /** Its photo (its logo), from the catalogue's documents. */
    fun photo(): Optional<Photo> = Optional.fromNullable(DataManager.thumbnails().forCatalog(this)?.let { DataManager.thumbnails().photo(it) })

    /** The fields its furniture is searched by, its collection field among them. */
    fun searchConfiguration(): FurnitureFields = AppContext.itemManager().fields(this)

    override fun equals(other: Any?) = other is Catalog && other.id == id

    override fun hashCode() = id.hashCode()
}
