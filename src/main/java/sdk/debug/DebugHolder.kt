package sdk.debug

/**
 * Keeps the debug hook the Sdk was created with.
 */
object DebugHolder {
    var customDebug: CustomDebug? = null
}
