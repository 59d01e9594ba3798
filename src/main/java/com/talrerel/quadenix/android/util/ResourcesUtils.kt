package com.talrerel.quadenix.android.util

/** Sizes that depend on the device. */
object ResourcesUtils {
    /** How much of their size large images are loaded at: half on a small heap (under 128 MB). */
    @JvmField
    val LOW_HEAP_MULT = if (Runtime.getRuntime().maxMemory() < 128L * 1024 * 1024) 0.5f else 1f
}
