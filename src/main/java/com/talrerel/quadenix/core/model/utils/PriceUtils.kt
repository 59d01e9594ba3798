package com.talrerel.quadenix.core.model.utils

import com.talrerel.quadenix.core.model.application.Model
import com.talrerel.quadenix.core.model.objects.server.Catalog
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Writes amounts of a catalogue: times its price coefficient, with two decimals in the default
 * locale's format and followed by its currency, such as "1,299.00 EUR" (the coefficient and the
 * currency as the app's settings correct them).
 */
object PriceUtils {
    /** The amount as a price of the catalogue; null without an amount. */
    @JvmStatic
    fun priceAsString(catalog: Catalog?, amount: BigDecimal?): String? {
        amount ?: return null
        val total = amount.multiply(catalog?.let { Model.instance().correctedPriceCoefficient(it) } ?: BigDecimal.ONE).setScale(2, RoundingMode.HALF_UP)
        val currency = catalog?.let { Model.instance().correctedCurrency(it) } ?: ""
        return String.format("%,.2f", total) + if (currency.isEmpty()) "" else " $currency"
    }

    /** The ecotax as a price of the catalogue; null without one or when it is not positive. */
    @JvmStatic
    fun ecotaxAsString(catalog: Catalog?, ecotax: BigDecimal?): String? =
        priceAsString(catalog, ecotax?.takeIf { it.signum() > 0 })
}
