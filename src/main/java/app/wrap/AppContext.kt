package app.wrap

import app.core.database.DatabaseProvider
import app.database.query.QueryCursor
import app.database.query.QueryCursor.ColumnType
import app.ui.factories.CacheManager
import com.google.common.base.Optional
import com.talrerel.quadenix.core.data.manager.DataManager
import com.talrerel.quadenix.core.datalayer.DataLayer
import com.talrerel.quadenix.core.model.objects.server.BaseTarget
import com.talrerel.quadenix.core.model.objects.server.Catalog
import com.talrerel.quadenix.core.model.objects.server.Company
import com.talrerel.quadenix.core.model.objects.server.Document
import com.talrerel.quadenix.core.model.objects.server.Version

/**
 * Facade to the loaded catalogue data: the catalogues, their documents, the server's version and
 * the features it turns on.
 */
class AppContext {
    private val targets = HashMap<Long, BaseTarget>()

    /** The known documents among these ids. */
    fun documentsFor(ids: Set<Long>): List<Document> = DataManager.thumbnails().documents(ids)

    /** The server's version row, once a load stored it. */
    fun serverVersion(): Optional<Version> = CacheManager(DatabaseProvider.database()).version.versionRows().use {
        if (it.moveToNext()) Optional.of(versionOf(it)) else Optional.absent()
    }

    private fun versionOf(row: QueryCursor) = Version(
        row.getString(1), row.getString(2), row.getString(3), row.getBoolean(4), row.getBoolean(5), row.getBoolean(6),
        row.getBoolean(7), row.getBoolean(8), row.getBoolean(9), row.getBoolean(10), row.getBoolean(11), row.getBoolean(12),
        row.getBoolean(13), row.getBoolean(14), row.getBoolean(15), row.getBoolean(16), row.getBoolean(17), row.getBoolean(18),
        row.getBoolean(19), row.getBoolean(20), row.getBoolean(21), row.getBoolean(22)
    )

    /** The projects and the furniture search fields. */
    fun wrapped() = itemManager

    /** Keeps the targets read from the database, by id. */
    fun cacheTargets(targets: List<BaseTarget?>) {
        targets.filterNotNull().forEach { this.targets[it.id()] = it }
    }

    /** A target read from the database, by id. */
    fun target(id: Long): BaseTarget? = targets[id]

    /** Features the server configuration turns on; all off until a catalogue is loaded. */
    class Features(
        private val multimeuble: Boolean = false,
        private val bookmark: Boolean = false,
        private val datasheet: Boolean = false,
        private val poi: Boolean = false,
        private val poic: Boolean = false,
        private val cart: Boolean = false,
        private val serverConfiguration: ServerConfiguration = ServerConfiguration()
    ) {
        fun isMultimeubleEnabled() = multimeuble

        fun isBookmarkEnabled() = bookmark

        fun isDatasheetEnabled() = datasheet

        fun isPoiEnabled() = poi

        fun isPoicEnabled() = poic

        /** Whether the cart is offered. */
        fun isCartEnabled() = cart

        fun serverConfiguration() = serverConfiguration
    }

    class ServerConfiguration(
        @JvmField val enableMultimeubleWithoutRoom: Boolean = false,
        @JvmField val enableArOnRooms: Boolean = false
    )

    /** The server's settings of the home page and the catalogue. */
    class Settings(private val homePage: HomePageSettings = HomePageSettings(), private val mainCategories: Boolean = false) {
        fun homePageSettings() = homePage

        fun isMainCategories() = mainCategories
    }

    class HomePageSettings(val displayPrimaryButton: Boolean = true, val displaySecondaryButton: Boolean = true)

    /** The loaded catalogues, by position: the first is the default and main one. */
    class Catalogs {
        fun all(): List<Catalog> = ArrayList<Catalog>().also { found ->
            DatabaseProvider.database().query(
                "SELECT _id, currency, price_coefficient, datasheet, name, primary_binding, secondary_binding, x_dimension_name, y_dimension_name, z_dimension_name, " +
                    "mode_3d, accessories_photo_style, shades_photo_style FROM catalogs ORDER BY position",
                ColumnType.LONG, ColumnType.STRING, ColumnType.BIG_DECIMAL, ColumnType.BOOLEAN, ColumnType.STRING, ColumnType.LONG, ColumnType.LONG,
                ColumnType.STRING, ColumnType.STRING, ColumnType.STRING, ColumnType.STRING, ColumnType.STRING, ColumnType.STRING
            ).use {
                while (it.moveToNext()) found.add(Catalog(
                    it.getLong(0), it.getString(1), it.getBigDecimal(2) ?: java.math.BigDecimal.ONE, it.getBoolean(3), it.getString(4),
                    it.asLongOrZero(5).takeIf { id -> id != 0L }, it.asLongOrZero(6).takeIf { id -> id != 0L },
                    it.getString(7), it.getString(8), it.getString(9), it.getString(10), it.getString(11), it.getString(12)
                ))
            }
        }

        fun defaultCatalog(includeHidden: Boolean): Catalog? = all().firstOrNull()

        fun mainCatalog(includeHidden: Boolean): Catalog? = defaultCatalog(includeHidden)

        fun byId(id: Long): Catalog? = all().firstOrNull { it.id() == id }
    }

    private val catalogs = Catalogs()
    private val itemManager = ItemManager()

    companion object {
        @JvmStatic
        val instance = AppContext()

        @JvmStatic
        fun instance() = instance

        /** The features of the server's version, all off until a load stored it. */
        @JvmStatic
        fun features() = instance.serverVersion().transform {
            Features(
                it!!.enableMultimeuble, poi = it.displayPoii, poic = it.displayPoic, cart = it.displayCart,
                serverConfiguration = ServerConfiguration(it.enableMultimeubleWithoutRoom, it.enableArOnRoom)
            )
        }.or(Features())

        /** The settings of the server's version; until a load stored it, both home buttons and no main categories. */
        @JvmStatic
        fun settings() = instance.serverVersion().transform {
            Settings(HomePageSettings(it!!.displayPrimaryButton, it.displaySecondaryButton), it.displayMainCategories)
        }.or(Settings())

        /** The company whose catalogue this is, with its catalogue background photo; none before a load. */
        @JvmStatic
        fun company(): Company? = DatabaseProvider.database().query(
            "SELECT display_catalog_background FROM companies ORDER BY _id LIMIT 1", ColumnType.BOOLEAN
        ).use {
            if (!it.moveToNext()) return@use null
            Company(it.getBoolean(0), Optional.fromNullable(DataManager.thumbnails().forCompany()).transform { document -> DataManager.thumbnails().photo(document!!) })
        }

        @JvmStatic
        fun categories() = DataLayer.categories()

        @JvmStatic
        fun catalogs() = instance.catalogs

        @JvmStatic
        fun itemManager() = instance.itemManager
    }
}
