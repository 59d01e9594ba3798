package com.talrerel.quadenix.core.model.objects.server

import com.google.common.base.Optional
import java.io.Serializable

/**
 * An extra field of a furniture's datasheet that the catalogue defines: its name, its value as
 * text, its icon (a glyph of the catalogue's symbols font), whether the value is a number, and its
 * position among the furniture's fields.
 */
class DynamicField(
    private val name: String,
    private val value: String,
    private val icon: String?,
    val isNumeric: Boolean,
    private val position: Int
) : Serializable {
    fun name() = name

    /** Its icon, absent when it has none. */
    fun icon(): Optional<String> = Optional.fromNullable(icon?.takeIf { it.isNotEmpty() })

    fun valueAsString() = value

    fun position() = position
}
