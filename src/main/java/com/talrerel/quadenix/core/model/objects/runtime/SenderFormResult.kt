package com.talrerel.quadenix.core.model.objects.runtime

import com.talrerel.quadenix.core.model.enums.cart.SenderFormField
import java.io.Serializable
import java.math.BigDecimal

/**
 * What the sender typed in the form, by field.
 */
class SenderFormResult(private val values: Map<SenderFormField, String>) : Serializable {
    /** The field's value; null when left blank. */
    fun stringValueOf(field: SenderFormField): String? = values[field]?.trim()?.takeIf { it.isNotEmpty() }

    /** The field's value as a number, a decimal comma accepted; null when blank or not a number. */
    fun numericValueOf(field: SenderFormField): BigDecimal? = stringValueOf(field)?.replace(',', '.')?.toBigDecimalOrNull()
}
