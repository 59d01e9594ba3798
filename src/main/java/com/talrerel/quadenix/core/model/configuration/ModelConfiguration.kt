package com.talrerel.quadenix.core.model.configuration

import com.talrerel.quadenix.core.model.application.Model
import com.talrerel.quadenix.core.model.enums.application.FormatType
import com.talrerel.quadenix.core.model.enums.application.Strings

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

    /** Recaps list the accessories before the shades. */
    @JvmField
    var displayAccessoriesBeforeShadesInRecap = false

    /** Recaps list a modular furniture's accessories from left to right. */
    @JvmField
    var sortRecapAccessoriesLeftToRight = false

    /** Recaps show no part or header prices. */
    @JvmField
    var hidePriceDetails = false

    /** Recaps don't say where the parts are placed. */
    @JvmField
    var hidePartTargets = false

    /** The configurator shows a recap banner above the configuration. */
    @JvmField
    var enableConfiguratorBannerRecap = false

    val bannerAccessoryChooserTitle: String
        get() = Model.instance().text(Strings.CONFIGURATOR_BANNER_ACCESSORY_CHOOSER_TITLE)

    /** Whether the screenshots the generator takes keep a transparent background. */
    var isScreenshotGeneratorTransparent = false

    val bannerChooserTitle: String
        get() = Model.instance().text(Strings.CONFIGURATOR_BANNER_CHOOSER_TITLE)

    val bannerProductChooserTitle: String
        get() = Model.instance().text(Strings.CONFIGURATOR_BANNER_PRODUCT_CHOOSER_TITLE)

    /** The text capitalized and followed by the colon, such as "Reference:". */
    @JvmStatic
    fun capitalizedWithColon(strings: Strings): String =
        Model.instance().text(strings).replaceFirstChar { it.titlecase() } + Model.instance().text(Strings.COLON)

    /** [capitalizedWithColon] in the format. */
    @JvmStatic
    fun capitalizedWithColonAndFormat(strings: Strings, format: FormatType): String =
        Model.instance().formatText(format, capitalizedWithColon(strings))
}
