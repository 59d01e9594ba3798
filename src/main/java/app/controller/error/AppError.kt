package app.controller.error

import com.talrerel.quadenix.core.controller.reporting.CrashReport

/** An error shown to the user: its message, and what caused it. */
class AppError(val message: String, val cause: Throwable? = null) {
    companion object {
        @JvmStatic
        fun from(throwable: Throwable) = AppError(CrashReport.of(throwable).message, throwable)
    }
}
