package com.talrerel.quadenix.core.data.session

import app.core.database.loading.DefaultLoader

/**
 * The furniture bookmarked in this session, by id, and the loader of the catalogue data.
 */
class DressingRegistry private constructor() {
    private val furnitureIds = LinkedHashSet<Long>()

    fun contains(furnitureId: Long) = furnitureIds.contains(furnitureId)

    companion object {
        private val registry = DressingRegistry()
        private val loader = DefaultLoader()

        @JvmStatic
        fun instance() = registry

        @JvmStatic
        fun loader() = loader
    }
}
