package app.controllers

import com.talrerel.quadenix.android.interfaces.controllers.datasheet.DatasheetAlbumListener

/**
 * The album of a datasheet: the listeners that show it are its album views, and closing it takes
 * them back to the datasheet.
 */
abstract class DefaultAlbumController {
    abstract val listeners: ListenerSet<Any>

    /** The listeners that show the album, at this moment. */
    val albumViews: ListenerSet<DatasheetAlbumListener>
        get() = ListenerSet(listeners.snapshot().filterIsInstance<DatasheetAlbumListener>())

    /** The album closes: each album view shows the datasheet again. */
    fun refreshAlbum() {
        for (view in albumViews.snapshot()) view.closeAlbum()
    }

    /** Listeners in the order they were added, each once; told from a copy, so they may remove themselves. */
    class ListenerSet<T>(items: List<T> = emptyList()) {
        private val items = LinkedHashSet(items)

        fun add(item: T) = items.add(item)

        fun remove(item: T) = items.remove(item)

        fun snapshot(): List<T> = items.toList()
    }
}
