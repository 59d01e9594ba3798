/*
 * Answers the model's app-level questions on Android: display texts, HTML formatting, the ecotax
 * mode and catalog price settings. Texts come from a string source when one is installed,
 * otherwise from resources, and some are fixed. Sorting, currency, price display and price
 * coefficient read from SdkPreferences, falling back to defaults or the catalog's own values.
 */
package app.sdk.core.impl

import android.content.Context
import android.util.TypedValue
import androidx.annotation.StringRes
import app.sdk.core.R
import app.sdk.core.preferences.PreferenceDefaults
import app.sdk.core.preferences.SdkPreferences
import app.sdk.core.strings.StringSources
import com.google.android.gms.internal.measurement.AppHelpers
import com.talrerel.quadenix.core.model.application.ModelApp
import com.talrerel.quadenix.core.model.enums.application.FormatType
import com.talrerel.quadenix.core.model.enums.application.Strings
import com.talrerel.quadenix.core.model.enums.prices.EcotaxMode
import com.talrerel.quadenix.core.model.enums.project.ProjectSorting
import com.talrerel.quadenix.core.model.enums.references.ReferencesMode
import com.talrerel.quadenix.core.model.objects.server.Catalog
import java.math.BigDecimal

class ModelAppImpl(private val context: Context) : ModelApp
{
    private fun getStringRes(@StringRes resId: Int): String {
        // When a string source is installed, its text takes precedence over the resources
        if (StringSources.current != null) {
            // A null result falls through to the resource string.
            val text = AppHelpers.text(context, resId, *arrayOf<Any>())
            if (text != null) {
                return text
            }
        }
        return context.getString(resId)
    }

    override fun ecotaxMode(): EcotaxMode
    {
        val value = TypedValue()
        // Passing true resolves references, so resourceId is the id of the resolved target. If
        // that id is one of the two mode integers, it picks the mode. Anything else, including a
        // literal value, gives ALREADY_INCLUDED.
        context.resources.getValue(R.integer.inn_ecotax_mode_value, value, true)
        return when (value.resourceId)
        {
            R.integer.inn_ecotax_mode_to_include -> EcotaxMode.TO_INCLUDE
            R.integer.inn_ecotax_mode_already_included -> EcotaxMode.ALREADY_INCLUDED
            else -> EcotaxMode.ALREADY_INCLUDED
        }
    }

    override fun text(strings: Strings): String
    {
        return when(strings){
            Strings.BAD_VERSION -> getStringRes(R.string.bad_version)
            Strings.BULLET_SYMBOL -> getStringRes(R.string.inn_bullet_symbol)
            // A missing stored mail becomes an empty string.
            Strings.CREDENTIALS_CURRENT_MAIL -> (SdkPreferences.currentMail().value() as String?) ?: ""
            Strings.ELLIPSIZE_SYMBOL -> getStringRes(R.string.inn_ellipsize_symbol)
            Strings.FURNITURE_DIMENSION_UNIT_CM -> "cm"
            Strings.FURNITURE_DIMENSION_UNIT_INCH -> "in"
            Strings.FURNITURE_DIMENSION_UNIT_M -> "m"
            Strings.FURNITURE_VOLUME_UNIT -> "L"
            Strings.NEWLINE -> "<br/>"
            Strings.SCREENSHOTATOR_EMPTY_I3DB,Strings.SCREENSHOTATOR_EMPTY_G3DJ -> ""
            else -> throw IllegalArgumentException("$strings not supported yet by the SDK")
        }
    }

    override fun projectSorting(): ProjectSorting
    {
        val sorting = SdkPreferences.getInt(context, "PROJECT_SORTING")
        // The stored int is used as an index into the enum. With three values, a stored 3 or
        // higher falls back to the default.
        return if (ProjectSorting.values().size <= sorting) PreferenceDefaults.projectSorting() else ProjectSorting.values()[sorting]
    }

    override fun formatText(type: FormatType, text: String): String
    {
        // The extra 8 characters leave room for the opening and closing tags around the text.
        val result = StringBuilder(8 + text.length)
        when (type)
        {
            FormatType.BOLD -> result.append("<b>").append(text)
                    .append("</b>")
            // The EMAIL variants produce the same markup as their plain counterparts.
            FormatType.BOLD_EMAIL -> result.append("<b>").append(text)
                    .append("</b>")
            FormatType.ITALIC -> result.append("<i>").append(text)
                    .append("</i>")
            FormatType.ITALIC_EMAIL -> result.append("<i>").append(text)
                    .append("</i>")
            else -> throw IllegalArgumentException("Format type not handled : $type")
        }
        return result.toString()
    }

    override fun referencesMode(): ReferencesMode = ReferencesMode.DEFAULT

    // When the catalog's currency flag is set, the SDK's preferred currency replaces the catalog's
    // own.
    override fun correctedCurrency(catalog: Catalog): String = if (SdkPreferences.getBoolean(context, SdkPreferences.currencyKey(catalog))) SdkPreferences.currency() else catalog.safeCurrency()

    override fun correctedPriceDisplay(catalog: Catalog): Boolean = SdkPreferences.getBoolean(context, SdkPreferences.priceDisplayKey(catalog))

    override fun correctedPriceCoefficient(catalog: Catalog): BigDecimal
    {
        val coefficient = SdkPreferences.getFloat(context, SdkPreferences.catalogKey(catalog, "CATALOG_PRICE_COEFFICIENT"))
        // The float is widened to double, so a stored 1.1f becomes 1.10000002384185791015625
        // rather than 1.1. A missing preference uses the catalog's coefficient.
        return if (coefficient != null) BigDecimal(coefficient.toDouble()) else catalog.priceCoefficient()
    }

    override fun setPriceDisplay(catalog: Catalog, shouldDisplay: Boolean)
    {
        // Writes the same key that correctedPriceDisplay reads.
        SdkPreferences.setBoolean(context, SdkPreferences.priceDisplayKey(catalog), shouldDisplay)
    }
}
