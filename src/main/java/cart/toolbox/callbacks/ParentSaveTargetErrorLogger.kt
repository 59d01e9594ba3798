/*
 * On an engine error, first calls the parent task owner's saveTarget with false and the task's
 * keepSameView, then sends a crash report.
 */
package cart.toolbox.callbacks

import com.talrerel.quadenix.core.controller.reporting.CrashReport
import com.talrerel.quadenix.visualization.gdxengine.core.callbacks.ErrorHandler

class ParentSaveTargetErrorLogger(private val parentTask: ParentTask) : ErrorHandler {
    override fun onError(e: Exception) {
        parentTask.owner.saveTarget(false, parentTask.keepSameView)
        CrashReport.of(e).event.send()
    }
}
