package com.talrerel.quadenix.core.tools

/**
 * Kotlin's built-in helpers, for Java-style callers.
 */
object Builtins {
    /** Natural order, null first. */
    @JvmStatic
    fun <T : Comparable<*>> compareValues(first: T?, second: T?): Int = kotlin.comparisons.compareValues(first, second)
}
