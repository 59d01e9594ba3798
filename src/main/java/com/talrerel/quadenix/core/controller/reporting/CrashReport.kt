package com.talrerel.quadenix.core.controller.reporting

import app.analytics.AppHolder

/**
 * A report of a throwable, sent to the app's crash reporter.
 */
class CrashReport private constructor(val throwable: Throwable) {

    val message: String
        get() = throwable.message ?: throwable.javaClass.simpleName

    val event = Event()

    /** Lines of context sent with the report. */
    val infos = ArrayList<String>()

    fun addInfo(info: String) {
        infos.add(info)
    }

    inner class Event {
        fun send() = AppHolder.app.crashReporter.report(this@CrashReport)
    }

    /** Reports of crashes caught by the app's default handling. */
    object AndroidDefaultCrash {
        @JvmStatic
        fun fromThrowable(throwable: Throwable) = CrashReport(throwable)
    }

    companion object {
        @JvmStatic
        fun report(throwable: Throwable) = CrashReport(throwable)

        @JvmStatic
        fun of(throwable: Throwable) = CrashReport(throwable)
    }
}
