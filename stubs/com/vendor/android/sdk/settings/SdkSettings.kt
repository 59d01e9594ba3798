/*
 * Stand-in for the configurator SDK's settings (the SDK can't be had): the app's key/value store,
 * with the SDK's defaults for keys never set.
 */
package com.vendor.android.sdk.settings

import android.content.Context
import sdk.preferences.Preferences

object SdkSettings {
    private val decimalDefaults = mapOf("CONFIGURATOR_INITIAL_ZOOM" to 1.0)
    private val numberDefaults = mapOf(
        "SCREENSHOTATOR_VIEW_ANGLE_HORIZONTAL" to 30, "SCREENSHOTATOR_VIEW_ANGLE_VERTICAL" to 20,
        "SCREENSHOTATOR_FOV_FACTOR" to 1, "SCREENSHOTATOR_OUTPUT_WIDTH" to 1024, "SCREENSHOTATOR_OUTPUT_HEIGHT" to 768
    )

    fun getBooleanSetting(context: Context, key: String) = Preferences.instance.getBoolean(context, key)

    fun getNumberSetting(context: Context, key: String): Int =
        (Preferences.instance.value(key) as? Int) ?: numberDefaults[key] ?: 0

    fun getDecimalSetting(context: Context, key: String): Double =
        Preferences.instance.getFloat(context, key)?.toDouble() ?: decimalDefaults[key] ?: 0.0
}
