package com.talrerel.quadenix.core.data.session

import app.core.database.loading.DefaultLoader
import com.talrerel.quadenix.core.data.manager.DataManager

/**
 * The user's session, whose bookmarks are those of the bookmarks storage, and the loader of the
 * catalogue data.
 */
class DressingRegistry private constructor() {
    object Session {
        fun bookmarks() = DataManager.bookmarks()
    }

    fun session() = Session

    /** Whether the furniture with this id is bookmarked. */
    fun contains(furnitureId: Long) = Session.bookmarks().isInBookmarks(furnitureId)

    companion object {
        private val registry = DressingRegistry()
        private val loader = DefaultLoader()

        @JvmStatic
        fun instance() = registry

        @JvmStatic
        fun loader() = loader
    }
}
