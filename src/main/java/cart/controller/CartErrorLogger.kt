package cart.controller

import app.analytics.AppHolder
import com.talrerel.quadenix.core.controller.reporting.CrashReport
import io.reactivex.functions.Consumer

object CartErrorLogger : Consumer<Throwable> {
    /**
     * Takes any Throwable, because Rx can deliver any Throwable, not only an Exception.
     */
    override fun accept(throwable: Throwable) {
        AppHolder.app.crashReporter.report(CrashReport.of(throwable))
    }
}
