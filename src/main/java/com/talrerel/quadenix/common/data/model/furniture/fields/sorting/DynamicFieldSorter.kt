package com.talrerel.quadenix.common.data.model.furniture.fields.sorting

import com.talrerel.quadenix.core.model.objects.server.DynamicField

/**
 * Puts a furniture's dynamic fields in the order its datasheet shows them.
 */
object DynamicFieldSorter {
    /** Sorts the fields in place, by position, then by name for equal positions. */
    fun sort(fields: MutableList<DynamicField>) {
        fields.sortWith(compareBy<DynamicField> { it.position() }.thenBy { it.name() })
    }
}
