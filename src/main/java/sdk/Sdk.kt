package sdk

import android.annotation.SuppressLint
import android.content.Context
import androidx.annotation.Keep
import androidx.annotation.MainThread
import app.analytics.AppHolder
import app.analytics.AppInterface
import app.sdk.core.impl.SdkFactory
import app.tools.SingletonHolderWithInit
import cache.DefaultCache
import sdk.debug.CustomDebug
import sdk.debug.DebugHolder
import sdk.preferences.CustomPreferences
import sdk.preferences.PreferencesStore
import sdk.strings.CustomStrings
import sdk.strings.StringsHolder
import sdk.ui.messages.CustomMessages
import sdk.ui.messages.MessagesHolder

/**
 * Sole entry point for SDK
 * You MUST create an instance via createSdk
 * {@link #createSdk}
 * @param context Underlying context : Application or Activity/Section
 */
@Keep
class Sdk @Keep private constructor(context: Context, appImplementation: AppInterface) {

    /**
     * Handler to the downloader of the SDK
     */
    @get:Keep
    val downloader: DefaultCache by lazy(DownloaderFactory)

    //region Keep reference with application context
    init {
        // Setup debug keeper
        DebugHolder.customDebug = customDebug

        // Setup strings keeper
        StringsHolder.customStrings = customStrings

        // Setup preferences store
        PreferencesStore.install(context, customPreferences)

        // Setup messages keeper
        MessagesHolder.customMessages = customMessages

        //setup appinterface
        AppHolder.setImplementation(appImplementation)
    }
    //endregion

    companion object : SingletonHolderWithInit<Sdk, Context>({ Sdk.createSdk(it) }) {
        //region Factory and Singleton
        /**
         * Creates the Sdk with a custom Context
         * @param context Context for Android OS
         * @return Instance of the SDK
         */
        @SuppressLint("VisibleForTests")
        @MainThread
        internal fun createSdk(context: Context): Sdk {
            // Only the application context is kept, so an Activity passed in is never retained by
            // the singleton; a null application context fails here with a NullPointerException.
            val appContext = context.applicationContext!!
            // customAppImplementation is read once, at creation; assigning it afterwards does not
            // change this instance.
            val impl: AppInterface = customAppImplementation ?: SdkFactory(appContext)
            // The constructor's init block copies customDebug, customStrings, customPreferences
            // and customMessages into their holders, so all custom objects must be assigned before
            // this call or the holders receive their current values, possibly null.
            return Sdk(appContext, impl)
        }
        //endregion

        //region Custom objects
        /**
         * Place to define debug functions handler for SDK
         */
        @Keep
        var customDebug: CustomDebug? = null

        /**
         * Place to define string retrieving handler for SDK
         */
        @Keep
        var customStrings: CustomStrings? = null

        /**
         * Place to define messages handler for SDK
         */
        @Keep
        var customMessages: CustomMessages? = null

        /**
         * Place to define preferences handler for SDK
         */
        @Keep
        var customPreferences: CustomPreferences? = null

        /**
         * Place to define a custom application implementation
         */
        @Keep
        var customAppImplementation: AppInterface? = null

        /**
         * Place to define debug features
         */
        @Keep
        var isDebug = false
        //endregion
    }
}
