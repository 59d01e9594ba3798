package com.talrerel.quadenix.android.util.views

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import java.math.BigDecimal

/**
 * A field for a decimal number; a comma is read as the decimal point.
 */
open class DecimalEditText : AppCompatEditText {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
    }

    /** The number typed; when the field is empty or holds no number, null if nullIfEmpty, else zero. */
    fun getValue(nullIfEmpty: Boolean): BigDecimal? {
        val typed = text?.toString()?.trim()?.replace(',', '.')
        val value = if (typed.isNullOrEmpty()) null else typed.toBigDecimalOrNull()
        return value ?: if (nullIfEmpty) null else BigDecimal.ZERO
    }

    /** Shows the number without exponent nor trailing zeros: 12.50 shows as 12.5. */
    fun setValue(value: BigDecimal) {
        setText(value.stripTrailingZeros().toPlainString())
    }
}
