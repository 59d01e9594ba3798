package app.wrap

import com.talrerel.quadenix.core.model.objects.server.Catalog
import com.talrerel.quadenix.core.model.objects.server.Document

/**
 * Facade to the loaded catalogue data: the catalogues, their documents and the features the
 * server turns on.
 */
class AppContext {
    private val documents = LinkedHashMap<Long, Document>()

    /** The known documents among these ids. */
    fun documentsFor(ids: Set<Long>): List<Document> = ids.mapNotNull(documents::get)

    /** Features the server configuration turns on; all off until a catalogue is loaded. */
    class Features(
        private val multimeuble: Boolean = false,
        private val bookmark: Boolean = false,
        private val datasheet: Boolean = false,
        private val poi: Boolean = false,
        private val poic: Boolean = false,
        private val serverConfiguration: ServerConfiguration = ServerConfiguration()
    ) {
        fun isMultimeubleEnabled() = multimeuble

        fun isBookmarkEnabled() = bookmark

        fun isDatasheetEnabled() = datasheet

        fun isPoiEnabled() = poi

        fun isPoicEnabled() = poic

        fun serverConfiguration() = serverConfiguration
    }

    class ServerConfiguration(
        @JvmField val enableMultimeubleWithoutRoom: Boolean = false,
        @JvmField val enableArOnRooms: Boolean = false
    )

    /** The loaded catalogues, the default one first. */
    class Catalogs {
        private val catalogs = ArrayList<Catalog>()

        fun defaultCatalog(includeHidden: Boolean): Catalog? = catalogs.firstOrNull()

        fun byId(id: Long): Catalog? = catalogs.firstOrNull { it.id() == id }
    }

    private val features = Features()
    private val catalogs = Catalogs()
    private val itemManager = ItemManager()

    companion object {
        @JvmStatic
        val instance = AppContext()

        @JvmStatic
        fun features() = instance.features

        @JvmStatic
        fun catalogs() = instance.catalogs

        @JvmStatic
        fun wrappedIm() = instance.itemManager
    }
}
