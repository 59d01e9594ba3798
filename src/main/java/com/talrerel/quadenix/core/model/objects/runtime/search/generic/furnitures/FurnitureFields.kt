package com.talrerel.quadenix.core.model.objects.runtime.search.generic.furnitures

import com.talrerel.quadenix.core.model.enums.furniture.SearchField

/**
 * The fields a catalogue's furniture can be searched by: the simple search's and the advanced
 * search's.
 */
class FurnitureFields(private val fields: List<FurnitureField>) {
    fun simpleFields(): List<FurnitureField> = fields.filter { it.predefined.orNull() == SearchField.SIMPLE_SEARCH }

    fun advancedFields(): List<FurnitureField> = fields.filter { it.predefined.orNull() != SearchField.SIMPLE_SEARCH }

    fun hasAdvancedSearch(): Boolean = advancedFields().isNotEmpty()

    /** The field of the furniture's collection; one with no name when there is none. */
    val collectionItem: ProductSheetField
        get() = fields.firstOrNull { it.predefined.orNull() == SearchField.COLLECTION }?.productSheetField ?: ProductSheetField("")
}
