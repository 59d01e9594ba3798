/*
 * Reads and writes app settings through the shared Preferences.instance under fixed string keys,
 * covering per-screen boolean flags, store mode, download mode, 3D visualization mode, filter
 * order, a big-loading close flag and caller-keyed float settings. Every function sits in the
 * companion object, so callers pass a Context and need no instance. Enum modes are stored as
 * strings, the download mode by its name and the visualization mode by serverValue, and are parsed
 * back on read. Turning store mode on also resets the screen flags.
 */
package app.preferences

import android.content.Context
import app.analytics.AppHolder
import com.talrerel.quadenix.core.controller.reporting.CrashReport
import com.talrerel.quadenix.android.activities.splashscreen.SplashScreenActivity.SplashscreenDownloadMode
import com.talrerel.quadenix.core.model.enums.enums_3d.Mode3d
import app.util.CollectionUtils
import sdk.preferences.CustomPreferences
import sdk.preferences.Preferences

class AppPreferences : CustomPreferences {

    companion object {

        /**
         * These are the keys that setAllScreenFlags and hasAnyFlaggedScreen cover, and both ignore
         * any screen key left out of this list.
         */
        val screenIds = CollectionUtils.listOf(
            "CATALOG_SCREEN_CATEGORY_ID",
            "CATALOG_SCREEN_FURNITURES_ID",
            "CONFIGURATOR_SCREEN_ID",
            "FURNITURE_SCREEN_VISUALIZE_ID",
            "HOME_SCREEN_CATALOG_ID",
            "HOME_SCREEN_VIDEO_ID"
        )

        fun clearScreenFlag(context: Context, screenId: String) = Preferences.instance.setBoolean(context, screenId, false)

        fun setAllScreenFlags(context: Context, value: Boolean) {
            screenIds.forEach {
                Preferences.instance.setBoolean(context, it, value)
            }
        }

        fun isScreenFlagged(context: Context, screenId: String) = Preferences.instance.getBoolean(context, screenId)

        /**
         * Stops at the first listed screen whose flag reads true.
         */
        fun hasAnyFlaggedScreen(context: Context) = screenIds.any { isScreenFlagged(context, it) }

        /**
         * Shares the CLOSE_BIG_LOADING key with setCloseBigLoading.
         */
        fun isBigLoadingClosed(context: Context) = Preferences.instance.getBoolean(context, "CLOSE_BIG_LOADING")

        fun setVisualizationMode(context: Context, mode: Mode3d) = Preferences.instance.setString(context, "VISUALIZATION_MODE", mode.serverValue())

        /**
         * Enabling writes false to every listed screen and then true to HOME_SCREEN_VIDEO_ID. That
         * key is also in screenIds, so the order matters. Disabling leaves the flags as they are.
         */
        fun setStoreMode(context: Context, value: Boolean) = Preferences.instance.setBoolean(context, "STORE_MODE", value).also {
            if (value) {
                setAllScreenFlags(context, false)
                Preferences.instance.setBoolean(context, "HOME_SCREEN_VIDEO_ID", true)
            }
        }

        /**
         * Null deletes the key instead of storing a value, so a later getDownloadMode returns
         * null.
         */
        fun setDownloadMode(context: Context, mode: SplashscreenDownloadMode?) = if (mode != null) {
            Preferences.instance.setString(context, "DOWNLOAD_MODE_ID", mode.name)
        } else {
            Preferences.instance.remove("DOWNLOAD_MODE_ID")
        }

        /**
         * None stored yields null. A stored name that valueOf rejects is logged as a crash report
         * and yields null instead of throwing.
         */
        fun getDownloadMode(context: Context) = Preferences.instance.getString(context, "DOWNLOAD_MODE_ID").takeIf { it.isNotEmpty() }?.run {
            try {
                // valueOf only matches the exact enum name that setDownloadMode wrote.
                SplashscreenDownloadMode.valueOf(this)
            } catch (e: Exception) {
                AppHolder.app.crashReporter.log(CrashReport.AndroidDefaultCrash.fromThrowable(IllegalArgumentException("This should not happen too often (only after app reinstal during paused download)", e)).throwable)
                null
            }
        }

        // Falls back to the first supported mode when the stored one is not supported
        fun getVisualizationMode(context: Context) = Mode3d.fromValue(
            Preferences.instance.getString(context, "VISUALIZATION_MODE")
        ).let {
            val supportedModes = Preferences.instance.supportedModes3d(context)
            // If the supported list is empty, the parsed mode is kept. For example, a stored mode
            // missing from a two-entry list yields that list's first entry.
            when {
                supportedModes.isEmpty() -> it
                supportedModes.contains(it) -> it
                else -> supportedModes[0]
            }
        }

        fun setCloseBigLoading(context: Context, value: Boolean) = Preferences.instance.setBoolean(context, "CLOSE_BIG_LOADING", value)

        fun getFilterOrder(context: Context) = Preferences.instance.getInt(context, "FILTER_ORDER")

        fun setFilterOrder(context: Context, value: Int) = Preferences.instance.setInt(context, "FILTER_ORDER", value)

        fun getFloatSetting(context: Context, key: String) = Preferences.instance.getFloat(context, key)

        /**
         * The Double is narrowed to Float before it is stored, so getFloatSetting may return a
         * less precise value.
         */
        fun setFloatSetting(context: Context, value: Double, key: String) {
            Preferences.instance.setFloat(context, key, value.toFloat())
        }

    }

}
