/*
 * Stand-in for the configurator SDK's 3D mode setting (the SDK can't be had): the mode the user
 * chose last, else the app's first supported mode.
 */
package com.vendor.suite.android.rendering

import android.content.Context
import app.preferences.AppPreferences
import com.talrerel.quadenix.core.model.enums.enums_3d.Mode3d

object Mode3dSettings {
    fun getDefaultMode3d(context: Context): Mode3d = AppPreferences.getVisualizationMode(context) ?: Mode3d.VIEWER
}
