package cart.toolbox.callbacks

import app.analytics.AppHolder
import com.talrerel.quadenix.core.controller.reporting.CrashReport
import com.talrerel.quadenix.visualization.gdxengine.core.callbacks.ErrorHandler

object ErrorLogger : ErrorHandler {
    /**
     * Only reports the exception. No owner or view state is changed here.
     */
    override fun onError(e: Exception) {
        AppHolder.instance.crashReporter().report(CrashReport.factory.create(e).crashReport)
    }
}
