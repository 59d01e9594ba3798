package com.talrerel.quadenix.core.model.objects.runtime.price

import com.google.common.base.Optional
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.server.BasePart
import com.talrerel.quadenix.core.model.objects.server.BaseTheme
import com.talrerel.quadenix.core.model.objects.server.Shade
import com.talrerel.quadenix.core.model.utils.PriceUtils
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * The prices of a configuration: its price (furniture and parts) and ecotax times its catalogue's
 * price coefficient, written with two decimals in the default locale's format and followed by the
 * catalogue's currency, such as "1,299.00 EUR".
 */
class ConfigurationPrices(private val configuration: Configuration) {
    /** Its price; null when its furniture has none. */
    fun totalAsString(): String? = format(configuration.furniture()?.price()?.orNull()?.let { configuration.price() })

    /** Its ecotax; null when its furniture has none. */
    fun totalEcotaxAsString(): String? = format(configuration.furniture()?.ecotax()?.orNull()?.let { configuration.ecotax() })

    fun parts() = PartPrices()

    fun themes() = ThemePrices()

    private fun format(amount: BigDecimal?): String? =
        PriceUtils.priceAsString(catalog(), amount)

    private fun catalog() = configuration.catalog() ?: configuration.furniture()?.catalog()

    /** The prices of its parts. */
    inner class PartPrices {
        /** The part's price; null when it has none. */
        fun priceAsString(part: BasePart<*>): String? = if (part.hasPrice()) format(part.price()) else null

        /** The part's ecotax; null when it has none. */
        fun ecotaxAsString(part: BasePart<*>): String? = PriceUtils.ecotaxAsString(catalog(), part.ecotax())

        /** How many units of the shade its zone takes, such as "3", and with [withPrice] the unit price: "3 x 12.00 EUR". */
        fun numberOfUnitsDetails(shade: Shade, withPrice: Boolean): Optional<String> {
            val count = shade.unitCount() ?: return Optional.absent()
            if (!withPrice || !shade.hasPrice() || count == 0) {
                return Optional.of(count.toString())
            }
            return Optional.of("$count x " + format(shade.price().divide(BigDecimal(count), 2, RoundingMode.HALF_UP)))
        }
    }

    /** The prices of its themes. */
    inner class ThemePrices {
        fun price(theme: BaseTheme<*>): BigDecimal = theme.price()
    }

    companion object {
        /** The total price and the total ecotax of the configurations, in the first one's catalogue; none when none displays its price. */
        fun totalPriceAndEcotaxAsString(configurations: List<Configuration>): kotlin.Pair<String?, String?> {
            if (configurations.none { it.displayPrice() }) return kotlin.Pair(null, null)
            val catalog = configurations.firstNotNullOfOrNull { ConfigurationPrices(it).catalog() }
            return kotlin.Pair(
                PriceUtils.priceAsString(catalog, configurations.fold(BigDecimal.ZERO) { sum, it -> sum.add(it.price()) }),
                PriceUtils.ecotaxAsString(catalog, configurations.fold(BigDecimal.ZERO) { sum, it -> sum.add(it.ecotax()) })
            )
        }
    }
}
