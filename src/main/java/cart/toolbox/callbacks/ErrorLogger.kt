/*
 * Reports an engine error by sending a crash report event; nothing else is done.
 */
package cart.toolbox.callbacks

import com.talrerel.quadenix.core.controller.reporting.CrashReport
import com.talrerel.quadenix.visualization.gdxengine.core.callbacks.ErrorHandler

object ErrorLogger : ErrorHandler {
    override fun onError(e: Exception) {
        CrashReport.of(e).event.send()
    }
}
