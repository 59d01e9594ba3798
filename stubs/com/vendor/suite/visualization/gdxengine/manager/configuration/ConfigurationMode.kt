/*
 * Stand-in for the configurator SDK's display mode of a configuration (the SDK can't be had): which
 * points of interest show on the furniture, and how its toolbar shows.
 */
package com.vendor.suite.visualization.gdxengine.manager.configuration

data class ConfigurationMode(val poiDisplay: PoiDisplay, val toolbarDisplay: ToolbarDisplay) {
    enum class PoiDisplay { ALL_POI, ONLY_ADD_POI, ADD_AND_SHADE_POI, NO_UI }

    enum class ToolbarDisplay { NO_TOOLBAR, ONLY_DELETE, CIRCLE_ARC, HORIZONTAL, VERTICAL }
}
