/*
 * Builds the header entry for the shade section of a configuration view, giving a title and a
 * formatted total price for each usage. The theme is read once at construction and drives
 * equality, hashing, whether the theme branch is taken for the title, and which price source is
 * used. The private totalPrice() picks a price as a BigDecimal, and totalPrice(usage) applies the
 * display rules, formats that price through PriceUtils and wraps it for mail or HTML.
 */
package com.talrerel.quadenix.core.model.objects.runtime.views.configuration

import com.talrerel.quadenix.core.model.application.Model
import com.talrerel.quadenix.core.model.configuration.ModelConfiguration
import com.talrerel.quadenix.core.model.enums.application.Strings
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic.ConfigurationViewItem
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic.ConfigurationViewType
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic.TopBannerMode
import com.talrerel.quadenix.core.model.objects.server.Theme
import com.talrerel.quadenix.core.model.utils.PriceUtils
import com.talrerel.quadenix.core.tools.ObjectHelper

import app.html.HtmlUtils

import java.math.BigDecimal

class ConfigurationViewShadeHeader(
    usage: TopBannerMode,
    configuration: Configuration
) : ConfigurationViewItem(ConfigurationViewType.SHADE_HEADER, usage, configuration) {

    /**
     * Null when the configuration's theme instance holds no theme; every theme branch below
     * depends on this value.
     */
    private val theme: Theme? = configuration.themeInstance().theme()

    /**
     * True only when there is a theme that either uses its own price or whose furniture shade
     * config is theme configurable; with no theme it is false.
     */
    private fun isUsingTheme(): Boolean =
        theme?.let { theme.useThemePrice() || configuration.furniture().shadeConfig().isThemeConfigurable } ?: false

    /**
     * Hidden price details win over everything and give zero; otherwise a priced theme gives the
     * theme price, and failing that the shade prices are summed, so shades priced 10 and 15 give
     * 25.
     */
    private fun totalPrice(): BigDecimal = when {
        ModelConfiguration.hidePriceDetails -> BigDecimal.ZERO
        // Use theme price
        theme != null && configuration.themeInstance().hasThemeWithPrice() -> configuration.prices().themes()
            .price(theme)
        // Compute shade price
        else -> {
            var price = BigDecimal.ZERO
            configuration.shades().values().forEach { shade -> price = price.add(shade.price()) }
            price
        }
    }

    /**
     * Hash and equality use only the theme, so two headers with the same theme match whatever else
     * differs, while ordering treats all headers as equal.
     */
    override fun hashCodeInternal(): Int = ObjectHelper.hash(0, theme)

    override fun equalsInternal(other: ConfigurationViewItem): Boolean {
        other as ConfigurationViewShadeHeader
        return ObjectHelper.equal(theme, other.theme)
    }

    override fun compareToInternal(other: ConfigurationViewItem): Int = 0

    fun title(usage: Usage): String {
        // Compute title
        val builder = StringBuilder(30)
        // A null or blank theme name counts as absent, so the generic theme header text is used
        // instead.
        val themeName = theme
            ?.let { theme -> theme.name().takeIf { name -> !name.isNullOrBlank() } }
        when (usage) {
            Usage.CART, Usage.RECAP -> when {
                isUsingTheme() -> when (themeName) {
                    null -> builder.append(Model.instance().text(Strings.RECAP_THEME_HEADER))
                    else -> builder.append(themeName)
                }
                else -> builder.append(Model.instance().text(Strings.RECAP_SHADE_HEADER))
            }
            // Mail and HTML join the header text and the theme name as "header : name" and let
            // HtmlUtils format the title, with markup only for HTML.
            Usage.MAIL, Usage.HTML -> HtmlUtils.appendTitle(
                builder,
                when {
                    isUsingTheme() -> when (themeName) {
                        null -> Model.instance().text(Strings.RECAP_THEME_HEADER)
                        else -> Model.instance().text(Strings.RECAP_THEME_HEADER) + " : " + themeName
                    }
                    else -> Model.instance().text(Strings.RECAP_SHADE_HEADER)
                }, usage == Usage.HTML
            )
            else -> when {
                isUsingTheme() -> when (themeName) {
                    null -> builder.append(Model.instance().text(Strings.RECAP_THEME_HEADER))
                    else -> builder.append(themeName)
                }
                else -> builder.append(Model.instance().text(Strings.RECAP_SHADE_HEADER))
            }
        }
        return builder.toString()
    }

    fun totalPrice(usage: Usage): String? {
        when (usage) {
            // For mail and HTML the price is hidden only when price display is off and a theme is
            // used; for cart and recap it is hidden whenever price display is off.
            Usage.MAIL, Usage.HTML -> if (!super.displayPriceInternal() && isUsingTheme()) return null
            Usage.CART, Usage.RECAP -> if (!super.displayPriceInternal()) return null
        }

        // Use the total price
        // No formatted price means a null result.
        return PriceUtils.priceAsString(catalog(), totalPrice())?.let { price ->
            when (usage) {
                Usage.MAIL, Usage.HTML -> {
                    val html = usage == Usage.HTML
                    val buffer = StringBuilder()
                    // The label line comes first, then the price, then two line breaks, written as
                    // <br/> for HTML and as newlines for mail.
                    HtmlUtils.appendLine(buffer, ModelConfiguration.capitalizedWithColon(Strings.RECAP_BASE_PRICE), html)
                    buffer
                        .append(" ")
                        .append(price)
                        .append(if (html) "<br/>" else "\n")
                        .append(if (!html) "\n" else "<br/>")
                        .toString()
                }
                Usage.CART, Usage.RECAP -> price
            }
        }
    }
}
