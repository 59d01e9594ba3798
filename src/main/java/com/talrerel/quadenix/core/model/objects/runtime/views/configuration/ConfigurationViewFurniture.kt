/*
 * Presents one furniture configuration as text for the cart, recap, HTML and mail renderings,
 * picking labels, separators and formatting from the Usage value. The configuration's furniture is
 * read once into a field and drives ordering, equality and hashing, as well as the name, variant,
 * short-description and datasheet queries. Prices, photo, reference and parametric dimensions come
 * from the configuration itself. description builds its dimension list through addDimension, which
 * prints each number with formattedDimension. selectVariant changes the furniture's current
 * variant, and later name and availableVariants calls read that change.
 */
package com.talrerel.quadenix.core.model.objects.runtime.views.configuration

import com.google.android.gms.internal.measurement.AppHelpers
import com.google.common.base.Optional
import com.talrerel.quadenix.core.model.application.Model
import com.talrerel.quadenix.core.model.configuration.ModelConfiguration
import com.talrerel.quadenix.core.model.enums.application.FormatType
import com.talrerel.quadenix.core.model.enums.application.Strings
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic.ConfigurationViewItem
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic.ConfigurationViewItem.Usage
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic.ConfigurationViewType
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic.TopBannerMode
import com.talrerel.quadenix.core.model.objects.server.FurnitureVariant
import app.html.HtmlUtils
import com.talrerel.quadenix.core.tools.ObjectHelper
import com.talrerel.quadenix.core.tools.Pair
import java.math.BigDecimal

/**
 * Configuration view item showing a furniture configuration.
 */
class ConfigurationViewFurniture(usage: TopBannerMode,
                                 configuration: Configuration) : ConfigurationViewItem(ConfigurationViewType.FURNITURE,
        usage, configuration) {

    /**
     * Captured once at construction; compareToInternal, equalsInternal and hashCodeInternal all
     * work on this value alone.
     */
    private val furniture = configuration.furniture()

    /**
     * The other item is cast without a check, so the caller must pass a ConfigurationViewFurniture
     * or a ClassCastException follows; ordering is delegated to the furniture's own compareTo.
     */
    override fun compareToInternal(other: ConfigurationViewItem): Int =
            furniture.compareTo((other as ConfigurationViewFurniture).furniture)

    override fun equalsInternal(other: ConfigurationViewItem): Boolean =
            ObjectHelper.equal(furniture, (other as ConfigurationViewFurniture).furniture)

    fun configurationForDatasheet() = configuration

    fun configurationPrice(usage: Usage): String {
        // When the configuration has no total price string, every usage gets an empty string, not
        // a label with no price.
        val priceString = configuration.prices().totalAsString() ?: return ""
        return when (usage) {
            Usage.HTML, Usage.MAIL -> {
                val isHtml = usage == Usage.HTML
                val label = ModelConfiguration.capitalizedWithColon(Strings.CART_EMAIL_PRICE_WITH_ACCESSORIES)
                // Only HTML wraps the label in BOLD_EMAIL formatting; MAIL keeps the plain label,
                // and the eco-tax text follows the price only when it is non-null.
                val sb = StringBuilder(if (isHtml) Model.instance().formatText(FormatType.BOLD_EMAIL, label) else label)
                sb.append(" ").append(priceString)
                val ecoTax = configuration.prices().totalEcotaxAsString()
                if (ecoTax != null) {
                    sb.append(" ").append(ecoTax)
                }
                HtmlUtils.finish(sb, isHtml)
                sb.toString()
            }
            Usage.CART, Usage.RECAP -> priceString
        }
    }

    fun configurationPriceAsNumber(): BigDecimal = configuration.price()

    fun description(usage: Usage): String {
        // This guard also ensures parametricInformation is only read when the configuration
        // reports that it has it.
        if (!hasDescription()) {
            return ""
        }
        val parametric = configuration.parametricInformation()

        val sb = StringBuilder(150)
        when (usage) {
            Usage.HTML, Usage.MAIL -> {
                val isHtml = usage == Usage.HTML
                // For HTML and MAIL, finish runs on the still-empty builder before the title label
                // is appended.
                HtmlUtils.finish(sb, isHtml)
                HtmlUtils.appendLabel(sb, ModelConfiguration.capitalizedWithColon(Strings.CART_EMAIL_PARAMETRIC_TITLE), isHtml)
            }
            Usage.CART, Usage.RECAP -> sb.append(ModelConfiguration.capitalizedWithColonAndFormat(Strings.CART_EMAIL_PARAMETRIC_TITLE, FormatType.BOLD))
        }

        sb.append(" ")
        val isHtml = usage == Usage.HTML
        // HTML puts each dimension on its own line and also adds a break after the title and after
        // the last entry; MAIL, CART and RECAP join entries with a comma and a space.
        val separator = if (isHtml) "<br/>" else ", "
        if (isHtml) {
            sb.append(separator)
        }
        // The unit text is appended after width, height and depth, but not after the door count.
        val mmString = Optional.of(Model.instance().text(Strings.CART_EMAIL_PARAMETRIC_UNITS))
        addDimension(sb, parametric.width, Strings.CART_EMAIL_PARAMETRIC_WIDTH, usage, mmString, true)
        sb.append(separator)
        addDimension(sb, parametric.height, Strings.CART_EMAIL_PARAMETRIC_HEIGHT, usage, mmString, true)
        // Depth is left out entirely when it is zero or negative, so a flat item shows only width,
        // height and door count.
        if (parametric.depth > 0) {
            sb.append(separator)
            addDimension(sb, parametric.depth, Strings.CART_EMAIL_PARAMETRIC_DEPTH, usage, mmString, true)
        }
        sb.append(separator)
        // The door count is passed as a non-sub-item, so it gets no bullet, and its label goes
        // through finish (and BOLD_EMAIL for HTML); a count of 2 prints as "2".
        addDimension(sb, parametric.doorPanelCount.toFloat(), Strings.CART_EMAIL_PARAMETRIC_DOOR_COUNT, usage,
                Optional.absent(), false)
        if (isHtml) {
            sb.append(separator)
        }

        return sb.toString()
    }

    /**
     * signum is used rather than equals, so a zero price with any scale, such as 0.00, still
     * counts as having no price.
     */
    fun hasConfigurationPrice(): Boolean = displayPriceInternal() && configurationPriceAsNumber().signum() != 0

    fun hasDescription(): Boolean = configuration.hasParametricInformation()

    fun hasPhoto(): Boolean = configuration.mainPhoto().isPresent

    fun hasReference(): Boolean = configuration.reference().isNotEmpty()

    fun name(): String {
        val variant = furniture.currentVariant()
        // The variant name is shown only when it is present, non-null and non-empty; for example,
        // a furniture name with a variant name gives "Name (Variant)", and otherwise just "Name".
        val variantName = if (variant.isPresent && variant.get().name() != null && variant.get().name().isNotEmpty()) Optional.of(variant.get().name()) else Optional.absent<String>()

        val sb = StringBuilder(furniture.name())
        if (variantName.isPresent) {
            sb.append(" (").append(variantName.get()).append(")")
        }
        return sb.toString()
    }

    fun photo(): Optional<String> = configuration.mainPhoto()

    /**
     * Returns null, not an empty string, when the global hidePriceDetails setting is on.
     */
    fun price(): String? =
            if (ModelConfiguration.hidePriceDetails) null else furniture.priceAsString()

    fun reference(usage: Usage): String =
            when (usage) {
                Usage.CART -> {
                    // CART uses the RECAP_REFERENCE label, while RECAP below uses
                    // RECAP_SHORT_REFERENCE; both are bold and neither adds a line ending.
                    val prefix = ModelConfiguration.capitalizedWithColonAndFormat(Strings.RECAP_REFERENCE,
                            FormatType.BOLD)
                    StringBuilder(prefix).append(" ").append(configuration.reference()).toString()
                }
                Usage.HTML, Usage.MAIL -> {
                    val isHtml = usage == Usage.HTML
                    val sb = StringBuilder()
                    val prefix = HtmlUtils.format(ModelConfiguration.capitalizedWithColon(Strings.RECAP_REFERENCE), isHtml) + " " + configuration.reference()
                    HtmlUtils.appendText(sb, prefix, isHtml)
                    // HTML and MAIL output ends with a break or a newline, so successive blocks do
                    // not run together.
                    sb.append(if (isHtml) "<br/>" else "\n").toString()
                }
                Usage.RECAP ->
                    StringBuilder(ModelConfiguration.capitalizedWithColonAndFormat(Strings.RECAP_SHORT_REFERENCE, FormatType.BOLD)).append(" ").append(configuration.reference()).toString()
            }

    fun shortDescription(usage: Usage): String {
        if (!hasShortDescription()) {
            return ""
        }

        // Calling get is safe here because hasShortDescription was checked above.
        val shortDescription = furniture.shortDescription().get()
        val sb = StringBuilder(shortDescription.length)
        when (usage) {
            Usage.CART, Usage.RECAP -> sb.append(shortDescription)
            Usage.HTML, Usage.MAIL -> {
                sb.append(shortDescription)
                HtmlUtils.finish(sb, usage == Usage.HTML)
            }
        }

        return sb.toString()
    }

    /**
     * Adds the dimension to a string
     *
     * @param sb        the string where to append
     * @param value     the dimension value
     * @param label     the label to use
     * @param usage     the sb usage
     * @param units     the units appended after the value, if present
     * @param isSubitem whether the dimension is a bulleted sub item; otherwise its label is set apart and, for HTML, bold
     */
    private fun addDimension(sb: StringBuilder, value: Float, label: Strings,
                                     usage: Usage, units: Optional<String>,
                                     isSubitem: Boolean) {

        val isHtml = usage == Usage.HTML
        // Bullets appear only for HTML and MAIL sub-items; HTML uses a non-breaking space after
        // the bullet so it stays on the same line as the label.
        val addBulletPoint = isHtml || usage == Usage.MAIL
        if (addBulletPoint && isSubitem) {
            sb.append(Model.instance().text(Strings.BULLET_SYMBOL))
                    .append(if (isHtml) "&nbsp;" else " ")
        }
        val title = Model.instance().text(label)
        var bolded = AppHelpers.asShown(title)
        // Non-sub-item labels are run through finish and, for HTML, bolded.
        if (!isSubitem) {
            val builder = StringBuilder(bolded)
            HtmlUtils.finish(builder, isHtml)
            bolded = builder.toString()
            if (isHtml) {
                bolded = Model.instance().formatText(FormatType.BOLD_EMAIL, bolded)
            }
        }
        // The number is appended directly after the label, so any spacing must come from the label
        // text.
        sb.append(bolded).append(formattedDimension(value))
        if (units.isPresent) {
            sb.append(units.get())
        }
    }

    private fun formattedDimension(value: Float): String =
            BigDecimal(value.toDouble()).setScale(2, BigDecimal.ROUND_HALF_EVEN).stripTrailingZeros().toPlainString()

    fun hasShortDescription(): Boolean = furniture.shortDescription().isPresent

    val isDisplayable: Boolean
        get() = furniture.isDisplayable()

    fun hasVariants(): Boolean = furniture.hasMultipleVariants()

    fun availableVariants(): Pair<FurnitureVariant?, List<FurnitureVariant>> {
        val availableVariants = furniture.availableVariants()
        // Falls back to the first available variant when none is current, and yields null when the
        // list is empty.
        val currentVariant =
                furniture.currentVariant().orNull() ?: availableVariants.firstOrNull()
        return Pair(currentVariant, availableVariants)
    }

    fun hasDatasheet(): Boolean = furniture.hasDatasheet()

    fun selectVariant(selectedVariant: FurnitureVariant) {
        // This mutates the shared furniture object, so later name() and availableVariants() calls
        // show the selected variant.
        furniture.setCurrentVariant(Optional.of(selectedVariant))
    }

    /**
     * The hash comes from the furniture only, which matches equalsInternal comparing only
     * furniture.
     */
    override fun hashCodeInternal(): Int = ObjectHelper.hash(0, furniture)
}
