/*
 * Sends a crash report event for each engine error and does nothing else.
 */
package cart.toolbox.callbacks

import com.talrerel.quadenix.core.controller.reporting.CrashReport
import com.talrerel.quadenix.visualization.gdxengine.core.callbacks.ErrorHandler

object SilentErrorLogger : ErrorHandler {
    override fun onError(e: Exception) {
        CrashReport.of(e).event.send()
    }
}
