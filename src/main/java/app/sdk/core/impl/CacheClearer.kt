package app.sdk.core.impl

import app.cache.CacheClearable
import sdk.preferences.PreferencesStore

/**
 * The cache clearer acts as the "master" object from
 * which cache clearing is called.
 * It routes that cache clearing to the [PreferencesStore].
 */
open class CacheClearer : CacheClearable {

    /**
     * Resets the preferences store only.
     */
    override fun clearCache() {
        PreferencesStore.reset()
    }
}
