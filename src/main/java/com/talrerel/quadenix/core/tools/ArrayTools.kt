package com.talrerel.quadenix.core.tools

/** Arrays from collections, for Java-style callers. */
object ArrayTools {
    @JvmStatic
    fun toStringArray(values: Collection<String>?): Array<String> = values.orEmpty().toTypedArray()
}
