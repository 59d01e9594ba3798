package cart.toolbox.callbacks

import app.analytics.AppHolder
import com.talrerel.quadenix.core.controller.reporting.CrashReport
import com.talrerel.quadenix.visualization.gdxengine.core.callbacks.ErrorHandler

object ToolboxErrorLogger : ErrorHandler {
    /**
     * Report-only handler, with the same behaviour as ErrorLogger and SilentErrorLogger.
     */
    override fun onError(e: Exception) {
        AppHolder.instance.crashReporter().report(CrashReport.factory.create(e).crashReport)
    }
}
