/*
 * Stand-in for the configurator SDK's dialog kinds (the SDK can't be had).
 */
package com.vendor.suite.core.controller.controllers.configurator.managers

object Dialogs {
    /** A dialog the SDK asks the app to show: a wait while loading, or a message to acknowledge. */
    enum class DialogType { LOADING, INFORMATION }
}
