/*
 * Sets up the app when its process starts. onCreate installs the preference and implementation
 * hooks on Sdk before calling Sdk.getInstance, turns on every screen's help flag on a first start,
 * then starts analytics, the cache database, storage and the configurator in that order.
 * AppImplementation takes everything from SdkFactory except the analytics listener and the model
 * app. AppModelApp answers a fixed set of text keys from the app's resources and passes every
 * other key to ModelAppImpl. The companion keeps the instance that onCreate sets, and its
 * crash-reporting and server-address helpers read it, so they must not be called before onCreate
 * runs.
 */
package com.talrerel.quadenix.android

import android.app.Application
import android.content.Context
import app.analytics.Analytics
import app.analytics.AppHolder
import app.analytics.AppInterface
import app.configurator.ConfiguratorController
import app.preferences.AppPreferences
import app.sdk.core.database.DatabaseImplCache
import app.sdk.core.impl.ModelAppImpl
import app.sdk.core.impl.SdkFactory
import app.storage.cart.StorageManager
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.core.model.application.ModelApp
import com.talrerel.quadenix.core.model.enums.application.Strings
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
        // Set before anything else, because isCrashReportingEnabled, contentServerUrl and
        // quoteServerUrl read this lateinit field and throw UninitializedPropertyAccessException
        // if it has not been assigned yet.
        instance = this
        // Both custom hooks are assigned before Sdk.getInstance(this), so they are already in
        // place when that call runs.
        Sdk.customPreferences = AppPreferences()
        Sdk.customAppImplementation = AppImplementation(this)
        Sdk.getInstance(this)
        // On the first start no help flag is stored yet: each screen's help is to show once
        if (AppPreferences.screenIds.all { Preferences.instance.value(it) == null }) AppPreferences.setAllScreenFlags(this, true)
        // The remaining services start only after the Sdk instance has been obtained, and in this
        // order: analytics, the cache database, storage, then the configurator.
        Analytics.initialize(AppHolder.app.analytics)
        DatabaseImplCache.init(this)
        StorageManager.init(this)
        ConfiguratorController.getInstance(this)
    }

    /** The SDK's implementation, with the analytics service and the texts of the app. */
    private class AppImplementation(private val context: Context) : AppInterface by SdkFactory(context) {
        /**
         * Analytics events go to LogcatAnalytics instead of the listener that SdkFactory would
         * create.
         */
        override fun createAnalyticsListener() = LogcatAnalytics()

        /**
         * Wraps the SDK's own model app, so that only the text keys handled below come from this
         * app's resources.
         */
        override fun createModelApp(): ModelApp = AppModelApp(context)
    }

    /** The model's texts: the cart mail's, the recap's and the shade search's from the app's resources, the others from the SDK's. */
    private class AppModelApp(private val context: Context, private val sdk: ModelApp = ModelAppImpl(context)) : ModelApp by sdk {
        /**
         * Works key by key. For example, Strings.COLON returns the text of R.string.colon, while
         * any key not listed here falls through to else and is answered by ModelAppImpl's text.
         */
        override fun text(strings: Strings): String = when (strings) {
            Strings.CART_EMAIL_CONFIG_HEADER -> context.getString(R.string.cart_email_config_header)
            Strings.CART_EMAIL_CONTACT -> context.getString(R.string.cart_email_contact)
            Strings.CART_EMAIL_COURTESY -> context.getString(R.string.cart_email_courtesy)
            Strings.CART_EMAIL_GENERIC_TEXT -> context.getString(R.string.cart_email_generic_text)
            Strings.CART_EMAIL_INTRODUCTION -> context.getString(R.string.cart_email_introduction)
            Strings.CART_EMAIL_INTRODUCTION_BIS -> context.getString(R.string.cart_email_introduction_bis)
            Strings.CART_EMAIL_PARAMETRIC_DEPTH -> context.getString(R.string.cart_email_parametric_depth)
            Strings.CART_EMAIL_PARAMETRIC_DOOR_COUNT -> context.getString(R.string.cart_email_parametric_door_count)
            Strings.CART_EMAIL_PARAMETRIC_HEIGHT -> context.getString(R.string.cart_email_parametric_height)
            Strings.CART_EMAIL_PARAMETRIC_TITLE -> context.getString(R.string.cart_email_parametric_title)
            Strings.CART_EMAIL_PARAMETRIC_UNITS -> context.getString(R.string.cart_email_parametric_units)
            Strings.CART_EMAIL_PARAMETRIC_WIDTH -> context.getString(R.string.cart_email_parametric_width)
            Strings.CART_EMAIL_PRICE_INDICATIVE -> context.getString(R.string.cart_email_price_indicative)
            Strings.CART_EMAIL_PRICE_TOTAL -> context.getString(R.string.cart_email_price_total)
            Strings.CART_EMAIL_PRICE_WITH_ACCESSORIES -> context.getString(R.string.cart_email_price_with_accessories)
            Strings.CART_EMAIL_QUANTITY -> context.getString(R.string.cart_email_quantity)
            Strings.CART_EMAIL_SUBJECT -> context.getString(R.string.cart_email_subject)
            Strings.COLON -> context.getString(R.string.colon)
            Strings.CONFIGURATOR_BANNER_ACCESSORY_CHOOSER_TITLE -> context.getString(R.string.configurator_banner_accessory_chooser_title)
            Strings.CONFIGURATOR_BANNER_CHOOSER_TITLE -> context.getString(R.string.configurator_banner_chooser_title)
            Strings.CONFIGURATOR_BANNER_PRODUCT_CHOOSER_TITLE -> context.getString(R.string.configurator_banner_product_chooser_title)
            Strings.RECAP_ACCESSORY_HEADER -> context.getString(R.string.recap_accessory_header)
            Strings.RECAP_ASSEMBLY_THEME_HEADER -> context.getString(R.string.recap_assembly_theme_header)
            Strings.RECAP_BASE_PRICE -> context.getString(R.string.recap_base_price)
            Strings.RECAP_ON -> context.getString(R.string.recap_on)
            Strings.RECAP_OPAQUE -> context.getString(R.string.recap_opaque)
            Strings.RECAP_REFERENCE -> context.getString(R.string.recap_reference)
            Strings.RECAP_ROTATED -> context.getString(R.string.recap_rotated)
            Strings.RECAP_SHADE_HEADER -> context.getString(R.string.recap_shade_header)
            Strings.RECAP_SHORT_REFERENCE -> context.getString(R.string.recap_short_reference)
            Strings.RECAP_THEME_HEADER -> context.getString(R.string.recap_theme_header)
            Strings.SEARCH_ITEM_ALL -> context.getString(R.string.search_item_all)
            Strings.SEARCH_STRING_LABEL -> context.getString(R.string.search_string_label)
            else -> sdk.text(strings)
        }
    }

    companion object {
        /**
         * Holds the application object assigned in onCreate, for the static helpers that need a
         * context without being passed one.
         */
        private lateinit var instance: TalrerelApplication

        /** Whether the app only shows furniture in the 3D viewer. */
        @JvmStatic
        fun isViewerOnly(context: Context) = context.resources.getBoolean(R.bool.viewer_only)

        /**
         * Reads the flag from the stored instance's resources, so it only works once onCreate has
         * set that instance.
         */
        @JvmStatic
        fun isCrashReportingEnabled() = instance.resources.getBoolean(R.bool.crash_reporting_enabled)

        /** The debug settings: those of the debug hook, in debug mode only. */
        @JvmStatic
        fun debugSettings(): CustomDebug? = if (Sdk.isDebug) DebugHolder.customDebug else null

        /**
         * True only when debug mode is on and a debug hook is set, because debugSettings returns
         * null in every other case.
         */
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
