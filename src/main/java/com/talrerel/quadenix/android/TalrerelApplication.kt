package com.talrerel.quadenix.android

import android.app.Application
import android.content.Context
import app.analytics.Analytics
import app.analytics.AppHolder
import app.analytics.AppInterface
import app.preferences.AppPreferences
import app.sdk.core.database.DatabaseImplCache
import app.sdk.core.impl.SdkFactory
import app.storage.cart.StorageManager
import com.talrerel.quadenix.android.optimumambiance.R
import sdk.Sdk
import sdk.debug.CustomDebug
import sdk.debug.DebugHolder
import sdk.preferences.Preferences
import stubs.analytics.LogcatAnalytics

/**
 * The application: creates the Sdk with the app's hooks and implementation, starts analytics and
 * opens the catalogue cache and the user's databases.
 */
class TalrerelApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        Sdk.customPreferences = AppPreferences()
        Sdk.customAppImplementation = AppImplementation(this)
        Sdk.getInstance(this)
        Analytics.initialize(AppHolder.app.analytics)
        DatabaseImplCache.init(this)
        StorageManager.init(this)
    }

    /** The SDK's implementation, with the analytics service of the app. */
    private class AppImplementation(context: Context) : AppInterface by SdkFactory(context) {
        override fun createAnalyticsListener() = LogcatAnalytics()
    }

    companion object {
        private lateinit var instance: TalrerelApplication

        /** Whether the app only shows furniture in the 3D viewer. */
        @JvmStatic
        fun isViewerOnly(context: Context) = context.resources.getBoolean(R.bool.viewer_only)

        @JvmStatic
        fun isCrashReportingEnabled() = instance.resources.getBoolean(R.bool.crash_reporting_enabled)

        /** The debug settings: those of the debug hook, in debug mode only. */
        @JvmStatic
        fun debugSettings(): CustomDebug? = if (Sdk.isDebug) DebugHolder.customDebug else null

        @JvmStatic
        fun hasDebugSettings() = debugSettings() != null

        /** The content server's address: the "CONTENT_SERVER_URL" setting, else the resource's. */
        @JvmStatic
        fun contentServerUrl(): String =
            Preferences.instance.getString(instance, "CONTENT_SERVER_URL").ifEmpty { instance.getString(R.string.content_server_url) }

        /** The quote server's address: the "QUOTE_SERVER_URL" setting, else the resource's. */
        @JvmStatic
        fun quoteServerUrl(): String =
            Preferences.instance.getString(instance, "QUOTE_SERVER_URL").ifEmpty { instance.getString(R.string.quote_server_url) }

        /** How downloads behave, from the debug settings. */
        @JvmStatic
        fun downloadOptions() = debugSettings()
    }
}
