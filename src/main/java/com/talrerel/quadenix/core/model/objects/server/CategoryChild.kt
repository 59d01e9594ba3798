package com.talrerel.quadenix.core.model.objects.server

/**
 * What a category of the catalogue lists: its furniture and its captures.
 */
interface CategoryChild {
    fun id(): Long

    fun name(): String
}
