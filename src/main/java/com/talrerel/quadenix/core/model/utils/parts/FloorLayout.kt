package com.talrerel.quadenix.core.model.utils.parts

import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import java.math.BigDecimal

/**
 * Floors laid with tiles: the tile is the first accessory placed on the furniture, and its surface
 * gives the number of tiles a room needs.
 */
object FloorLayout {
    /** Tiles are bought 10% beyond the room's surface, for cuts and breakage. */
    @JvmField
    val EXTRA_TILES_FACTOR: BigDecimal = BigDecimal("1.1")

    /** Whether the configuration is a floor of tiles: its first accessory on the furniture has a surface. */
    fun usesFloorLayoutGeneration(configuration: Configuration): Boolean =
        configuration.accessoriesOnParent(Configuration.FURNITURE_INSTANCE_ID).firstOrNull()?.surface()?.isPresent == true
}
