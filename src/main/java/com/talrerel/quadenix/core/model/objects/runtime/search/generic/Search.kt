package com.talrerel.quadenix.core.model.objects.runtime.search.generic

import java.io.Serializable

/**
 * The values of a search, by field: one text for a field that matches by content, a minimum and a
 * maximum (max = true) for a field that matches by range. A blank value is no value.
 */
interface Search<F> : Serializable {
    fun value(field: F, max: Boolean = false): String?

    fun setValue(field: F, value: String?, max: Boolean = false)

    /** Whether the field is searched by a minimum and a maximum. */
    fun isRange(field: F): Boolean

    /** Clears every value. */
    fun reset()

    fun isEmpty(): Boolean
}
