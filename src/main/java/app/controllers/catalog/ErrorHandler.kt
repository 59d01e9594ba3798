/*
 * Reports each received Throwable to the user as its crash report's message, through the host's
 * parent controller context.
 */
package app.controllers.catalog

import com.talrerel.quadenix.core.controller.reporting.CrashReport
import io.reactivex.functions.Consumer

class ErrorHandler(val host: ErrorHost) : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        host.parent.controller.context().showError(CrashReport.of(error).message)
    }
}
