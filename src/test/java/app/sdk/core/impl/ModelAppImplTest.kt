/*
 * Checks the app settings that Model.instance() returns. Texts come from resources unless a
 * CustomStrings source set on StringsHolder supplies them. Project sorting is read from
 * Preferences, and formatText wraps text in HTML tags. Currency, price display and price
 * coefficient are worked out for each catalog. The fixture is catalog 4 with EUR and a coefficient
 * of 1.5, and its per-catalog preference keys end in _4.
 */
package app.sdk.core.impl

import app.sdk.core.impl.ModelAppImplTest.Texts.custom
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.core.model.application.Model
import com.talrerel.quadenix.core.model.enums.application.FormatType
import com.talrerel.quadenix.core.model.enums.application.Strings
import com.talrerel.quadenix.core.model.enums.prices.EcotaxMode
import com.talrerel.quadenix.core.model.enums.project.ProjectSorting
import com.talrerel.quadenix.core.model.objects.server.Catalog
import com.talrerel.quadenix.core.model.utils.PriceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import sdk.preferences.Preferences
import sdk.strings.CustomStrings
import sdk.strings.StringsHolder
import testsupport.AppTest
import java.math.BigDecimal

/** The model's app settings, as Model.instance() gives them (ModelAppImpl through SdkFactory, the app's texts aside). */
class ModelAppImplTest : AppTest() {
    private val context = RuntimeEnvironment.getApplication()
    private val model = Model.instance()
    private val catalog = Catalog(4, "EUR", BigDecimal("1.5"))

    object Texts {
        // Supplies "*" for the bullet symbol resource only and null for everything else, so other
        // texts fall back to the resources.
        val custom = CustomStrings { if (it == R.string.inn_bullet_symbol) "*" else null }
    }

    @Test
    fun textsComeFromTheResourcesOrTheCustomStringsSource() {
        assertEquals(EcotaxMode.TO_INCLUDE, model.ecotaxMode())
        assertEquals("•", model.text(Strings.BULLET_SYMBOL))
        // The current mail text is an empty string by default.
        assertEquals("", model.text(Strings.CREDENTIALS_CURRENT_MAIL))
        assertEquals("cm", model.text(Strings.FURNITURE_DIMENSION_UNIT_CM))
        // the cart mail's texts are the app's: the SDK's implementation has none
        assertEquals("Your furniture selection", model.text(Strings.CART_EMAIL_SUBJECT))
        // A plain ModelAppImpl has no cart mail subject and throws IllegalArgumentException for
        // it.
        assertThrows(IllegalArgumentException::class.java) { ModelAppImpl(context).text(Strings.CART_EMAIL_SUBJECT) }

        StringsHolder.customStrings = custom
        try {
            assertEquals("*", model.text(Strings.BULLET_SYMBOL))
            // The ellipsis still comes from the resources, because the custom source returns null
            // for it.
            assertEquals("…", model.text(Strings.ELLIPSIZE_SYMBOL))
        } finally {
            // Resetting in finally keeps the custom source from leaking into other tests, even
            // when an assertion fails.
            StringsHolder.customStrings = null
        }
    }

    @Test
    fun projectSortingAndFormats() {
        assertEquals(ProjectSorting.DATE, model.projectSorting())
        Preferences.instance.setInt(context, "PROJECT_SORTING", 3)
        // Stored value 3 reads as NAME_INVERSED.
        assertEquals(ProjectSorting.NAME_INVERSED, model.projectSorting())
        Preferences.instance.setInt(context, "PROJECT_SORTING", 6)
        // The out-of-range value 6 falls back to DATE, the same as the default.
        assertEquals(ProjectSorting.DATE, model.projectSorting())

        assertEquals("<b>hi</b>", model.formatText(FormatType.BOLD_EMAIL, "hi"))
        assertEquals("<i>hi</i>", model.formatText(FormatType.ITALIC, "hi"))
    }

    @Test
    fun pricesPerCatalog() {
        assertEquals("EUR", model.correctedCurrency(catalog))
        Preferences.instance.setString(context, "CURRENCY", "CHF")
        Preferences.instance.setBoolean(context, "CATALOG_USE_APP_CURRENCY_4", true)
        // The app currency replaces the catalog's currency only once the catalog's
        // CATALOG_USE_APP_CURRENCY flag is set.
        assertEquals("CHF", model.correctedCurrency(catalog))

        assertFalse(model.correctedPriceDisplay(catalog))
        model.setPriceDisplay(catalog, true)
        assertTrue(model.correctedPriceDisplay(catalog))
        // Catalog 5 has no stored setting, so its price display stays off.
        assertFalse(model.correctedPriceDisplay(Catalog(5, null)))

        assertEquals(BigDecimal("1.5"), model.correctedPriceCoefficient(catalog))
        Preferences.instance.setFloat(context, "CATALOG_PRICE_COEFFICIENT_4", 0.5f)
        // The stored float 0.5 overrides the catalog's 1.5 and is returned as BigDecimal 0.5.
        assertEquals(BigDecimal("0.5"), model.correctedPriceCoefficient(catalog))
        // the prices the app shows (datasheet, cart, recap) follow these settings
        assertEquals("649.50 CHF", PriceUtils.priceAsString(catalog, BigDecimal("1299")))
    }
}
