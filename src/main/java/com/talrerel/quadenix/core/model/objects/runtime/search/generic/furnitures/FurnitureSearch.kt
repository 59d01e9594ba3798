package com.talrerel.quadenix.core.model.objects.runtime.search.generic.furnitures

import com.talrerel.quadenix.core.model.enums.fields.FieldSearchType
import com.talrerel.quadenix.core.model.objects.runtime.search.generic.Search

/**
 * A search among the furniture: a text, or a minimum and a maximum, by field.
 */
class FurnitureSearch : Search<FurnitureField> {
    private val values = HashMap<FurnitureField, String>()
    private val maxValues = HashMap<FurnitureField, String>()

    override fun value(field: FurnitureField, max: Boolean): String? = (if (max) maxValues else values)[field]

    override fun setValue(field: FurnitureField, value: String?, max: Boolean) {
        val map = if (max) maxValues else values
        if (value.isNullOrBlank()) map.remove(field) else map[field] = value
    }

    override fun isRange(field: FurnitureField) = field.searchType == FieldSearchType.MINMAX

    override fun reset() {
        values.clear()
        maxValues.clear()
    }

    override fun isEmpty() = values.isEmpty() && maxValues.isEmpty()

    /** The fields that have a value. */
    fun fields(): Set<FurnitureField> = values.keys + maxValues.keys

    /** A search with the same values. */
    fun copy() = FurnitureSearch().also {
        it.values.putAll(values)
        it.maxValues.putAll(maxValues)
    }
}
