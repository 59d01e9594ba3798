package com.talrerel.quadenix.android.activities

import com.talrerel.quadenix.core.controller.application.ControllerApp

/** Whether a screen's content is concerned by a refresh. */
object RefreshUtils {
    /** True when the refresh names what, or names nothing, which means everything. */
    fun needsRefresh(what: ControllerApp.Refreshable, vararg refreshables: ControllerApp.Refreshable): Boolean =
        refreshables.isEmpty() || what in refreshables
}
