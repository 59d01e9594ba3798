package com.talrerel.quadenix.android.activities

import com.talrerel.quadenix.core.controller.application.ControllerApp.Refreshable

/**
 * A part of the configurator's screen, and the kinds of content whose refresh concerns it.
 */
enum class ScreenPart(private vararg val concerns: Refreshable) {
    CHOOSERS;

    companion object {
        /** Whether a refresh of these refreshables (none: all) reloads the part; always when forced. */
        fun needsRefresh(part: ScreenPart, force: Boolean, vararg refreshables: Refreshable) =
            force || refreshables.isEmpty() || refreshables.any { it in part.concerns }
    }
}
