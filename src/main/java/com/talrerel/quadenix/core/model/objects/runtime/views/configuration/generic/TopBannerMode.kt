package com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic

/**
 * Whether the configurator shows a recap banner above the configuration, and which: banners list
 * the parts by target, with the shade category choosers.
 */
enum class TopBannerMode(val displayShadeCategoryChooser: Boolean, val sortPartsByTarget: Boolean) {
    NO_BANNER(false, false),
    BANNER(true, true),
    BANNER_MODULAR(true, true),
    BANNER_PRODUCT_CHOOSER(true, true)
}
