/*
 * Hands out the one shared AppContext instance; both accessors return that same object.
 */
package app.wrap

import com.talrerel.quadenix.core.datalayer.DataLayer

/**
 * Entry to the app's data.
 */
object Receiver {
    typealias DataLayerType = DataLayer.DataLayerType

    @JvmStatic
    fun appContext() = AppContext.instance

    @JvmStatic
    fun current() = AppContext.instance
}
