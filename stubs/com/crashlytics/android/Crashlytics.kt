/*
 * Stand-in for the Crashlytics crash reporter (not served): it writes the logged lines and
 * exceptions to the log, each exception with the lines logged before it.
 */
package com.crashlytics.android

import android.util.Log

object Crashlytics {
    private const val TAG = "Crashlytics"
    private val breadcrumbs = ArrayList<String>()

    /** The lines kept for the next exception. */
    fun breadcrumbs(): List<String> = synchronized(breadcrumbs) { breadcrumbs.toList() }

    @JvmStatic
    fun log(message: String) {
        synchronized(breadcrumbs) { breadcrumbs.add(message) }
    }

    @JvmStatic
    fun logException(throwable: Throwable) {
        val lines = synchronized(breadcrumbs) { breadcrumbs.toList().also { breadcrumbs.clear() } }
        Log.e(TAG, lines.joinToString("\n"), throwable)
    }
}
