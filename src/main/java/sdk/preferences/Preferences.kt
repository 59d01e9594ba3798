package sdk.preferences

import android.content.Context
import android.content.SharedPreferences
import com.talrerel.quadenix.core.model.enums.enums_3d.Mode3d
import sdk.R

/**
 * The app's key/value store: one SharedPreferences file. Missing keys read as false, 0, "" or,
 * for floats, null.
 */
class Preferences private constructor() {

    /** The application context installed by [PreferencesStore], for the calls without one. */
    private var installedContext: Context? = null

    internal fun install(context: Context) {
        installedContext = context.applicationContext
    }

    private fun store(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    fun getBoolean(context: Context, key: String): Boolean = store(context).getBoolean(key, false)

    fun setBoolean(context: Context, key: String, value: Boolean) = store(context).edit().putBoolean(key, value).apply()

    fun getString(context: Context, key: String): String = store(context).getString(key, null) ?: ""

    fun setString(context: Context, key: String, value: String) = store(context).edit().putString(key, value).apply()

    fun getInt(context: Context, key: String): Int = store(context).getInt(key, 0)

    fun setInt(context: Context, key: String, value: Int) = store(context).edit().putInt(key, value).apply()

    fun getFloat(context: Context, key: String): Float? =
        store(context).let { if (it.contains(key)) it.getFloat(key, 0f) else null }

    fun setFloat(context: Context, key: String, value: Float) = store(context).edit().putFloat(key, value).apply()

    fun remove(key: String) = store(installedContext!!).edit().remove(key).apply()

    /** The stored value of a key, of whatever type, or null. */
    fun value(key: String): Any? = store(installedContext!!).all[key]

    /** Removes every key. */
    fun clear() = store(installedContext!!).edit().clear().apply()

    /** The 3D modes this app offers, in order of preference (resource supported_modes_3d). */
    fun supportedModes3d(context: Context): List<Mode3d> =
        context.resources.getStringArray(R.array.supported_modes_3d).mapNotNull(Mode3d::fromValue)

    companion object {
        private const val FILE_NAME = "preferences"

        @JvmStatic
        val instance = Preferences()
    }
}
