package com.talrerel.quadenix.core.tools

import com.google.common.base.Optional

/**
 * Null-safe equality, hashing and ordering.
 */
object ObjectHelper {
    @JvmStatic
    fun equal(first: Any?, second: Any?): Boolean = first == second

    /** Mixes the value's hash into the seed: 31 * seed + hash, 0 for null. */
    @JvmStatic
    fun hash(seed: Int, value: Any?): Int = 31 * seed + (value?.hashCode() ?: 0)

    /** Natural order, null first. */
    @JvmStatic
    fun <T : Comparable<*>> compare(first: T?, second: T?): Int = compareValues(first, second)

    /** Natural order of the values, absent first. */
    @JvmStatic
    fun <T : Comparable<*>> compare(first: Optional<out T>, second: Optional<out T>): Int =
        compareValues(first.orNull(), second.orNull())
}
