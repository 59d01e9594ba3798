/*
 * Stand-in for the configurator SDK (an outside 3D engine and host, which can't be had): the base of
 * the app's side of the SDK, which the SDK asks for the app's settings and tells of errors, messages
 * and dialogs. Its ConfiguratorActivity calls the registered controller back.
 */
package com.vendor.android.sdk.core

import android.app.Activity
import android.content.Context
import android.util.Log
import app.controller.error.AppError
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.math.Rectangle
import com.google.common.base.Optional
import com.talrerel.quadenix.core.controller.application.ControllerApp.Refreshable
import com.talrerel.quadenix.core.model.enums.api.ApiMode
import com.talrerel.quadenix.core.model.enums.enums_3d.Mode3d
import app.settings.AppSettings.Appearance as ColorPreferences
import app.settings.AppSettings.Flag as Preferences
import app.settings.AppSettings.Value as NumberPreferences
import app.datalayer.utils.LoadLevel as DownloadMode
import com.vendor.suite.ar.sensor.SensorInterface
import com.vendor.suite.ar.sensor.SensorListener
import com.vendor.suite.core.controller.controllers.configurator.managers.Dialogs
import com.vendor.suite.core.controller.controllers.quote.QuoteController.QuoteStyle
import com.vendor.suite.core.tools.interfaces.Action0
import com.vendor.suite.visualization.gdxengine.manager.configuration.ConfigurationMode
import java.io.File
import java.lang.ref.WeakReference
import java.math.BigDecimal

abstract class SdkControllerImpl(context: Context) {
    init {
        current = this
    }

    abstract fun canLeaveConfigurator(): Boolean
    abstract fun isConfiguratorReady(): Boolean
    abstract fun launchConfigurator()
    open fun getApiMode() = ApiMode.CLASSIC
    abstract fun getQuoteStyle(): QuoteStyle
    abstract fun getDownloadMode(): DownloadMode
    abstract fun getMode3d(): Mode3d
    abstract fun getConfigurationDisplayRes(): ConfigurationMode
    abstract fun getModularConfigurationDisplayRes(): ConfigurationMode
    abstract fun createSensors(refreshCallback: SensorListener, vararg sensorTypes: SensorListener.SensorType): SensorInterface
    abstract fun getBooleanPreference(preference: Preferences): Boolean
    abstract fun getColorPreference(preference: ColorPreferences): Color
    abstract fun getNumberPreference(preference: NumberPreferences): BigDecimal
    abstract fun refresh(vararg refreshables: Refreshable)
    abstract fun fillAvailableViewPort(noSpecificUI: Rectangle, poicOpened: Rectangle, poiiOpened: Rectangle)
    abstract fun openUrl(url: String): Boolean
    abstract fun storeScreenshot(pixmap: Pixmap, folderName: Optional<String>, screenshotFileName: String, shouldFlipY: Boolean): File
    abstract fun storePixmap(pixmap: Pixmap, folder: File, screenshotFileName: String, shouldFlipY: Boolean): File
    abstract fun logError(error: AppError)

    /** Writes the throwable to the log. */
    open fun logError(throwable: Throwable, shouldPrintStackTrace: Boolean) {
        if (shouldPrintStackTrace) Log.e(TAG, throwable.message, throwable) else Log.e(TAG, throwable.toString())
    }

    abstract fun addLogForNextCrash(linesToLog: List<String>)
    abstract fun displayInformativeMessage(message: String, isLong: Boolean)
    abstract fun displayDialog(dialogType: Dialogs.DialogType, informationOptional: Optional<Action0>, shouldRunOnUiThread: Boolean)
    abstract fun hideDialog(dialogType: Dialogs.DialogType)

    companion object {
        private const val TAG = "Sdk"

        /** The app's controller, the last one made. */
        var current: SdkControllerImpl? = null
            private set

        private var activity: WeakReference<Activity>? = null

        /** The activity the SDK runs its screens and checks in, if any. */
        fun boundActivity(): Activity? = activity?.get()

        fun bindActivity(activity: Activity?) {
            this.activity = activity?.let { WeakReference(it) }
        }
    }
}

/** Where the SDK keeps its files. */
object SdkStorage {
    fun getScreenshotsDirectory(context: Context) =
        File(context.getExternalFilesDir(null) ?: context.filesDir, "screenshots").apply { mkdirs() }
}
