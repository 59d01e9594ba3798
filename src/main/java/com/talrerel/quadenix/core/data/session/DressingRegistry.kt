package com.talrerel.quadenix.core.data.session

/**
 * The furniture bookmarked in this session, by id.
 */
class DressingRegistry {
    private val furnitureIds = LinkedHashSet<Long>()

    fun contains(furnitureId: Long) = furnitureIds.contains(furnitureId)
}
