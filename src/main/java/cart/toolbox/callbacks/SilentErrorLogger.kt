package cart.toolbox.callbacks

import app.analytics.AppHolder
import com.talrerel.quadenix.core.controller.reporting.CrashReport
import com.talrerel.quadenix.visualization.gdxengine.core.callbacks.ErrorHandler

object SilentErrorLogger : ErrorHandler {
    /**
     * Report-only handler. Unlike the parent loggers, it never touches an owner.
     */
    override fun onError(e: Exception) {
        AppHolder.instance.crashReporter().report(CrashReport.factory.create(e).crashReport)
    }
}
