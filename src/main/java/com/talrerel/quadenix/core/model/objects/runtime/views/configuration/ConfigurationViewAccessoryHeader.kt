/*
 * Builds the header row shown above a configuration's accessories, keeping the assembly theme read
 * from the configuration when the item is built. The title text depends on the Usage passed in and
 * on whether a theme is selected and uses its own price. totalPrice either takes the theme's price
 * from the configuration's price table or adds up the accessory prices, then formats the result
 * for the catalog. Equality and hashing depend only on the theme, while ordering treats every
 * accessory header as equal to any other.
 */
package com.talrerel.quadenix.core.model.objects.runtime.views.configuration

import com.talrerel.quadenix.core.model.application.Model
import com.talrerel.quadenix.core.model.configuration.ModelConfiguration
import com.talrerel.quadenix.core.model.enums.application.Strings
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic.ConfigurationViewItem
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic.ConfigurationViewType
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic.TopBannerMode
import com.talrerel.quadenix.core.model.objects.server.AssemblyTheme
import com.talrerel.quadenix.core.model.utils.PriceUtils
import com.talrerel.quadenix.core.tools.ObjectHelper
import app.html.HtmlUtils
import java.math.BigDecimal

class ConfigurationViewAccessoryHeader(
    usage: TopBannerMode,
    configuration: Configuration
) : ConfigurationViewItem(ConfigurationViewType.ACCESSORY_HEADER, usage, configuration) {
    /** Selected assembly theme. Null if none. */
    private val theme: AssemblyTheme?

    // -----------------------------------------------------
    // Accessors
    // -----------------------------------------------------
    private val isUsingTheme: Boolean
        /** Whether a theme is selected and uses its own price. */
        get() = theme != null && theme.useThemePrice()

    override fun compareToInternal(other: ConfigurationViewItem): Int =
        // All accessory headers compare as equal.
        0

    override fun equalsInternal(other: ConfigurationViewItem): Boolean {
        val castedItem =
            other as ConfigurationViewAccessoryHeader
        // Only the theme takes part in equality, so headers of configurations with the same theme
        // are equal whatever accessories they hold.
        return ObjectHelper.equal(theme, castedItem.theme)
    }

    /**
     * Seeds the hash with 0 and mixes in only the theme, so it stays consistent with
     * equalsInternal.
     */
    override fun hashCodeInternal(): Int =
        ObjectHelper.hash(
            0,
            theme
        )

    fun title(usage: Usage): String {
        // Reads the field once into a local so the null check below covers every later use.
        val theme = theme
        var themeName: String? = null
        if (theme != null) {
            val name = theme.name()
            // Blank names count as missing, so a theme named "  " falls back to the bare header
            // text.
            if (name != null && !name.isBlank()) {
                themeName = name
            }
        }
        val builder = StringBuilder(30)
        when (usage) {
            Usage.HTML, Usage.MAIL -> {
                // A priced theme named "Classic" gives the header text followed by " : Classic".
                // The last argument is true only for HTML, not for MAIL.
                HtmlUtils.appendTitle(
                    builder,
                    if (isUsingTheme) {
                        if (themeName == null) {
                            Model.instance().text(Strings.RECAP_ASSEMBLY_THEME_HEADER)
                        } else {
                            Model.instance().text(Strings.RECAP_ASSEMBLY_THEME_HEADER) + " : " + themeName
                        }
                    } else {
                        Model.instance().text(Strings.RECAP_ACCESSORY_HEADER)
                    },
                    usage == Usage.HTML
                )
                return builder.toString()
            }

            Usage.CART -> {
                if (isUsingTheme) {
                    if (themeName == null) {
                        builder.append(
                            Model.instance().text(
                                Strings.RECAP_ASSEMBLY_THEME_HEADER
                            )
                        )
                    } else {
                        // In the cart, the theme name replaces the header text instead of being
                        // appended to it.
                        builder.append(themeName)
                    }
                } else {
                    builder.append(
                        Model.instance().text(
                            Strings.RECAP_ACCESSORY_HEADER
                        )
                    )
                }
                return builder.toString()
            }

            // RECAP and all other usages ignore the theme name and return only the header text.
            Usage.RECAP ->                 return if (isUsingTheme) {
                Model.instance().text(Strings.RECAP_ASSEMBLY_THEME_HEADER)
            } else {
                Model.instance().text(Strings.RECAP_ACCESSORY_HEADER)
            }

            else -> {
                return if (isUsingTheme) {
                    Model.instance().text(Strings.RECAP_ASSEMBLY_THEME_HEADER)
                } else {
                    Model.instance().text(Strings.RECAP_ACCESSORY_HEADER)
                }
            }
        }
    }

    /**
     * Uses the theme price when the selected theme has one, otherwise sums the accessories prices.
     *
     * @return The total price as a String formatted for the current catalog, or null if prices are not displayed.
     */
    fun totalPrice(): String? {
        // Returns null when price details are hidden globally or when the base item reports that
        // prices are not displayed.
        if (ModelConfiguration.hidePriceDetails || !displayPriceInternal()) return null

        // The test uses the configuration's theme instance (hasThemeWithPrice), not isUsingTheme.
        // Accessories are summed when no theme is selected or when that instance has no priced
        // theme.
        val price =
            if (theme == null || !configuration.assemblyThemeInstance().hasThemeWithPrice()) {
                /* Sums all the accessories prices.*/
                var sum: BigDecimal = BigDecimal.ZERO

                // Accessories priced 10.50 and 4.00 give 14.50. With no accessories the sum stays
                // at ZERO.
                for (accessory in configuration.accessories().values()) sum =
                    sum.add(accessory.price())
                sum
            } else
                configuration.prices().themes().price(theme)

        return PriceUtils.priceAsString(
            catalog(),
            price
        )
    }

    // -----------------------------------------------------
    // Initialization
    // -----------------------------------------------------
    init {
        // The theme is captured once here, so later changes to the configuration's theme are not
        // seen by this item.
        theme = configuration.assemblyThemeInstance().theme()
    }
}
