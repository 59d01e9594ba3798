package app.wrap

/**
 * Entry to the app's data.
 */
object Receiver {
    @JvmStatic
    fun appContext() = AppContext.instance
}
