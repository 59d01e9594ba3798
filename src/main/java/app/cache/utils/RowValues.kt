package app.cache.utils

import org.json.JSONObject
import java.math.BigDecimal

/**
 * One row of the catalogue's content as the content server sends it: a JSON object. A missing or
 * null value reads as null.
 */
open class RowValues(private val json: JSONObject) {

    /** The key to read for this name: the same, unless a subclass localizes it. */
    protected open fun keyFor(key: String) = key

    private fun value(key: String): Any? = keyFor(key).let { if (json.isNull(it)) null else json.get(it) }

    fun getString(key: String): String? = value(key)?.toString()

    fun getString(key: String, default: String): String = getString(key) ?: default

    fun getLong(key: String): Long? = (value(key) as? Number)?.toLong() ?: getString(key)?.toLongOrNull()

    fun getDouble(key: String): Double? = (value(key) as? Number)?.toDouble() ?: getString(key)?.toDoubleOrNull()

    fun getDecimal(key: String): BigDecimal? = getString(key)?.toBigDecimalOrNull()

    fun getBoolean(key: String): Boolean = getBoolean(key, false)

    fun getBoolean(key: String, default: Boolean): Boolean = when (val value = value(key)) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        null -> default
        else -> value.toString().toBoolean()
    }

    fun json() = json

    fun optLong(key: String) = getLong(key)

    fun optString(key: String) = getString(key)

    /** The row read in the device's language. */
    fun accessor(): RowValues = LocalizedRowValues(json)

    /**
     * The row read in the device's language: a name is read as name_<language> when the row has
     * it.
     */
    open class LocalizedRowValues(json: JSONObject) : RowValues(json) {
        override fun keyFor(key: String) =
            (key + "_" + java.util.Locale.getDefault().language).takeIf { json().has(it) } ?: key
    }
}
