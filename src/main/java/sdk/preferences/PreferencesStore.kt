package sdk.preferences

import android.content.Context

/**
 * Installs the preferences [Preferences.instance] reads, with the app's preferences hook.
 */
object PreferencesStore {
    var customPreferences: CustomPreferences? = null
        private set

    fun install(context: Context, customPreferences: CustomPreferences?) {
        Preferences.instance.install(context)
        this.customPreferences = customPreferences
    }

    /** Empties the store. */
    fun reset() = Preferences.instance.clear()
}
