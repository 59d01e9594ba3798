package com.talrerel.quadenix.core.datalayer

import app.storage.cart.StorageManager
import com.talrerel.quadenix.core.datalayer.cached.CaptureData
import com.talrerel.quadenix.core.datalayer.cached.CategoryData
import com.talrerel.quadenix.core.datalayer.cached.CollectionData
import com.talrerel.quadenix.core.datalayer.cached.FurnitureData
import com.talrerel.quadenix.core.datalayer.cached.HomeSlideData

/**
 * Access to the app's data: the catalogue's, in the cache database, and the user's projects.
 */
object DataLayer {
    /** Where data is read from: the catalogue cache database. */
    enum class DataLayerType { CACHE }

    private val furnitures = FurnitureData()
    private val categories = CategoryData()
    private val homeSlides = HomeSlideData()
    private val captures = CaptureData()
    private val collections = CollectionData()

    @JvmStatic
    fun furnitures() = furnitures

    @JvmStatic
    fun categories() = categories

    @JvmStatic
    fun homeSlides() = homeSlides

    @JvmStatic
    fun captures() = captures

    @JvmStatic
    fun collections() = collections

    @JvmStatic
    fun projectStorage() = StorageManager.instance.projects
}
