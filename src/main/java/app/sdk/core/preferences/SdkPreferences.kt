package app.sdk.core.preferences

import android.content.Context
import com.talrerel.quadenix.core.model.objects.server.Catalog
import sdk.preferences.Preferences

/**
 * The SDK's settings in the app's preferences store, some of them per catalogue.
 */
object SdkPreferences {

    /** A setting read through the installed store, without a context. */
    class Setting(private val key: String) {
        fun value(): Any? = Preferences.instance.value(key)
    }

    fun currentMail() = Setting("CURRENT_MAIL")

    /** The app-wide currency, "" when none is set. */
    fun currency(): String = Setting("CURRENCY").value() as String? ?: ""

    fun getInt(context: Context, key: String) = Preferences.instance.getInt(context, key)

    fun getBoolean(context: Context, key: String) = Preferences.instance.getBoolean(context, key)

    fun setBoolean(context: Context, key: String, value: Boolean) = Preferences.instance.setBoolean(context, key, value)

    fun getFloat(context: Context, key: String) = Preferences.instance.getFloat(context, key)

    /** The key of a setting for one catalogue. */
    fun catalogKey(catalog: Catalog, key: String) = "${key}_${catalog.id()}"

    /** Set when the catalogue's prices show in the app-wide currency instead of its own. */
    fun currencyKey(catalog: Catalog) = catalogKey(catalog, "CATALOG_USE_APP_CURRENCY")

    fun priceDisplayKey(catalog: Catalog) = catalogKey(catalog, "CATALOG_PRICE_DISPLAY")
}
