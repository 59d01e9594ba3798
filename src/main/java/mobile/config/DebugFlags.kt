package mobile.config

/**
 * Debug switches: with [enabled] and the debug hook installed, downloads may be HEAD requests only.
 */
object DebugFlags {
    @JvmField
    var enabled = false

    @JvmField
    var headRequestsOnly = false
}
