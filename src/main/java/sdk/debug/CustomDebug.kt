package sdk.debug

/**
 * Debug hook of the SDK: debug builds install one through Sdk.customDebug; it carries the debug
 * settings (see TalrerelApplication.debugSettings).
 */
interface CustomDebug {
    /** Whether catalogue data is read from the cached JSON instead of the server. */
    fun useCachedJson(): Boolean

    /** Whether downloads fetch the content (GET) rather than only check it (HEAD). */
    fun shouldDownloadContent(): Boolean
}
