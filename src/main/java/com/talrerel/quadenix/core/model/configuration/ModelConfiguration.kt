package com.talrerel.quadenix.core.model.configuration

/**
 * Static switches of the model, set from the app's settings.
 */
object ModelConfiguration {
    /** Debug downloads fail every "/cache/" URL, to test download errors. */
    @JvmField
    var enableDebugDownload = false

    @JvmField
    var enableMultiSelection = false

    @JvmField
    var enableConfiguratorNavigation = false

    @JvmField
    var enableThemeButton = false

    /** Whether the device offers augmented reality. */
    @JvmField
    var isARAvailable = false
}
