package com.talrerel.quadenix.core.model.utils.parts

import com.talrerel.quadenix.core.model.application.Model
import com.talrerel.quadenix.core.model.enums.application.Strings
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Texts about parts.
 */
object PartsText {
    /** The rotation of a shade, such as "rotated 90°". */
    @JvmStatic
    fun shadeRotationAsText(degrees: Float): String =
        Model.instance().text(Strings.RECAP_ROTATED) + " " +
            BigDecimal(degrees.toDouble()).setScale(1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + "°"
}
