package com.talrerel.quadenix.core.user.bookmarks

import com.talrerel.quadenix.core.data.manager.DataManager

/**
 * The user's bookmarked furniture, as the bookmarks storage holds them.
 */
class BookmarkManager private constructor() {
    /** Whether the furniture with this id is bookmarked. */
    fun isBookmarked(id: Long): Boolean = DataManager.bookmarks().isInBookmarks(id)

    companion object {
        private val instance = BookmarkManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
