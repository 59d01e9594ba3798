package com.talrerel.quadenix.core.model.objects.runtime.price

import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.utils.PriceUtils
import java.math.BigDecimal

/**
 * The prices of a configuration: its furniture's price and ecotax times its catalogue's price
 * coefficient, written with two decimals in the default locale's format and followed by the
 * catalogue's currency, such as "1,299.00 EUR".
 */
class ConfigurationPrices(private val configuration: Configuration) {
    /** Its price; null when its furniture has none. */
    fun totalAsString(): String? = format(configuration.furniture()?.price()?.orNull())

    /** Its ecotax; null when its furniture has none. */
    fun totalEcotaxAsString(): String? = format(configuration.furniture()?.ecotax()?.orNull())

    private fun format(amount: BigDecimal?): String? =
        PriceUtils.priceAsString(configuration.catalog() ?: configuration.furniture()?.catalog(), amount)
}
