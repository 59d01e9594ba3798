package com.talrerel.quadenix.core.datalayer

import app.storage.cart.StorageManager
import com.talrerel.quadenix.core.datalayer.cached.FurnitureData

/**
 * Access to the app's data: the catalogue's, in the cache database, and the user's projects.
 */
object DataLayer {
    enum class DataLayerType

    private val furnitures = FurnitureData()

    @JvmStatic
    fun furnitures() = furnitures

    @JvmStatic
    fun projectStorage() = StorageManager.instance.projects
}
