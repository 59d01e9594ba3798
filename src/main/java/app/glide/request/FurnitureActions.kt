package app.glide.request

import com.talrerel.quadenix.core.controller.utils.SubscriptionHelper
import com.talrerel.quadenix.core.data.manager.DataManager
import com.talrerel.quadenix.core.model.objects.server.Furniture

/** What the screens do to a furniture. */
object FurnitureActions {
    /** Bookmarks the furniture, or takes its bookmark away; onDone is told whether it is bookmarked now. */
    fun toggleBookmark(furniture: Furniture, subscriptions: SubscriptionHelper, onDone: (Boolean) -> Unit, onError: (Throwable) -> Unit) {
        val bookmarks = DataManager.bookmarks()
        val ids = listOf(furniture.id())
        val bookmarked = bookmarks.isInBookmarks(furniture.id())
        subscriptions.add(furniture) {
            (if (bookmarked) bookmarks.removeBookmarks(ids) else bookmarks.addBookmarks(ids))
                .subscribe({ onDone(!bookmarked) }, onError)
        }
    }
}
