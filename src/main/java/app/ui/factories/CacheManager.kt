package app.ui.factories

import app.cache.accessories.AccessoryCache
import app.cache.theme.BaseCache
import app.cache.theme.FurnitureSearchInsert
import app.cache.theme.OptionCache
import app.cache.theme.ThemeCache
import app.cache.theme.ThemeCacheHolder
import app.cache.theme.VersionCache
import app.cache.utils.RowValues
import app.core.database.Database
import app.core.functions.Callback
import app.database.query.ColumnValues
import app.database.query.QueryCursor.ColumnType
import app.database.query.TableValues
import app.datalayer.utils.LoadLevel
import app.errors.HttpErrorException
import app.sdk.core.database.DatabaseImplBase
import com.talrerel.quadenix.core.datalayer.DataLayer.DataLayerType
import com.talrerel.quadenix.core.model.objects.runtime.api.ApiCall
import com.talrerel.quadenix.core.tools.Pair
import io.reactivex.Flowable
import okhttp3.Request
import org.json.JSONArray
import sdk.network.client.HttpClients
import java.net.URL

/**
 * The caches of the catalogue cache database: creates their tables, and fills them with the rows
 * that the content server sends for each of them.
 */
class CacheManager(val database: Database) : ThemeCacheHolder {
    internal val version = VersionCache(this, DataLayerType.CACHE)
    internal val themes = ThemeCache(this, DataLayerType.CACHE)
    internal val options = OptionCache(this, DataLayerType.CACHE)
    internal val accessories = AccessoryCache(this, DataLayerType.CACHE)

    override val cache: BaseCache
        get() = themes

    /** The content server's address, during a load. */
    private var baseUrl = ""

    /** The caches, each with the level of data it belongs to. */
    private val caches: List<Pair<BaseCache, LoadLevel>> = listOf(
        Pair(version, LoadLevel.REQUIRED_WITH_MINIMAL_DATA),
        Pair(TableCache("catalogs"), LoadLevel.REQUIRED_WITH_MINIMAL_DATA),
        Pair(TableCache("categories"), LoadLevel.REQUIRED_WITH_MINIMAL_DATA),
        Pair(TableCache("furnitures"), LoadLevel.REQUIRED_WITH_MINIMAL_DATA),
        Pair(TableCache("furniture_variants_link"), LoadLevel.REQUIRED_WITH_MINIMAL_DATA),
        Pair(TableCache("dynamic_field_link"), LoadLevel.REQUIRED_WITH_MINIMAL_DATA),
        Pair(TableCache("documents"), LoadLevel.REQUIRED_WITH_MINIMAL_DATA),
        Pair(TableCache("home_slides"), LoadLevel.REQUIRED_WITH_MINIMAL_DATA),
        Pair(TableCache("home_page_shortcuts"), LoadLevel.REQUIRED_WITH_MINIMAL_DATA),
        Pair(TableCache("photo_pois"), LoadLevel.REQUIRED_WITH_MINIMAL_DATA),
        Pair(TableCache("collections"), LoadLevel.REQUIRED_WITH_MINIMAL_DATA),
        Pair(TableCache("companies"), LoadLevel.REQUIRED_WITH_MINIMAL_DATA),
        Pair(TableCache("captures"), LoadLevel.REQUIRED_WITH_MINIMAL_DATA),
        Pair(TableCache("parametric_configurations"), LoadLevel.REQUIRED_WITH_MINIMAL_DATA),
        Pair(themes, LoadLevel.REQUIRED),
        Pair(TableCache("shades"), LoadLevel.REQUIRED),
        Pair(TableCache("theme_links"), LoadLevel.REQUIRED),
        Pair(TableCache("tag_links"), LoadLevel.REQUIRED),
        Pair(TableCache("tags"), LoadLevel.REQUIRED),
        Pair(TableCache("shade_categories"), LoadLevel.REQUIRED),
        Pair(TableCache("shade_category_links"), LoadLevel.REQUIRED),
        Pair(TableCache("zones"), LoadLevel.REQUIRED),
        Pair(options, LoadLevel.REQUIRED),
        Pair(accessories, LoadLevel.REQUIRED)
    )

    /** Creates the tables of the caches that have their own schema. */
    fun create() = listOf(version, themes, options, accessories).forEach { it.create() }

    fun dropTables(drop: Boolean) = listOf(version, themes, options, accessories).forEach { it.dropTables(drop) }

    /**
     * Replaces the catalogue's content with the server's, cache by cache, for the data of this
     * level (minimal data only, or all of it). The version row is kept, to be updated in place. A
     * cache that fails keeps its earlier rows and its error goes to the callback; the others still
     * load. Then the themes that no furniture uses are deleted.
     */
    fun load(baseUrl: String, level: LoadLevel, onError: Callback<Throwable>) {
        this.baseUrl = baseUrl.trimEnd('/') + "/"
        val minimal = level == LoadLevel.REQUIRED_WITH_MINIMAL_DATA
        for (pair in caches) {
            if (minimal && pair.second != LoadLevel.REQUIRED_WITH_MINIMAL_DATA) continue
            try {
                load(pair.first)
            } catch (e: Throwable) {
                onError.call(e)
            }
        }
        inTransaction {
            database.delete("furnitures_search", null)
            FurnitureSearchInsert(this, searchRows()).invoke()
            themes.deleteUnusedThemes()
        }
    }

    /** Replaces these tables' content with the server's now; the first that fails throws. */
    fun reload(baseUrl: String, vararg tables: String) {
        this.baseUrl = baseUrl.trimEnd('/') + "/"
        caches.map { it.first }.filter { it.tableName() in tables }.forEach { load(it) }
    }

    private fun load(cache: BaseCache) {
        val call = ApiCall(cache.tableName())
        inTransaction {
            if (cache !== version) cache.dropTables(false)
            cache.toInsertList(call, content(call)).blockingForEach { database.insertAll(mutableListOf(it)) }
        }
    }

    /** One search row per furniture: its name, reference and family, lower-cased. */
    private fun searchRows(): List<ColumnValues> = ArrayList<ColumnValues>().also { rows ->
        database.query("SELECT _id, name, reference, family FROM furnitures", ColumnType.LONG, ColumnType.STRING, ColumnType.STRING, ColumnType.STRING).use {
            while (it.moveToNext()) rows.add(ColumnValues().apply {
                put("furniture_id", it.getLong(0))
                put("text", listOfNotNull(it.getString(1), it.getString(2), it.getString(3)).joinToString(" ").lowercase())
            })
        }
    }

    private fun inTransaction(action: () -> Unit) = (database as DatabaseImplBase).runInTransaction(action)

    /**
     * A table whose schema is in the catalogue cache database: each row of the server gives one
     * row of the table's columns ("id" gives "_id"), a relative URL made absolute on the server.
     */
    private inner class TableCache(private val table: String) : BaseCache(this@CacheManager, DataLayerType.CACHE) {
        override fun tableName() = table

        override fun linkedTables(): List<Pair<String, String>> = emptyList()

        override fun create() {}

        override fun toInsertList(call: ApiCall, content: Flowable<RowValues>): Flowable<TableValues> {
            val columns = ArrayList<String>()
            database.query("PRAGMA table_info($table)", ColumnType.LONG, ColumnType.STRING).use {
                while (it.moveToNext()) columns.add(it.getString(1)!!)
            }
            return content.map { row ->
                val values = ColumnValues()
                for (column in columns) {
                    val key = if (column == "_id") "id" else column
                    if (!row.json().has(key)) continue
                    when (val value = row.json().opt(key)) {
                        is Boolean -> values.put(column, value)
                        is Int, is Long -> values.put(column, (value as Number).toLong())
                        is Number -> values.put(column, value.toDouble())
                        null, org.json.JSONObject.NULL -> values.put(column, null as String?)
                        else -> values.put(column, if (column == "url") URL(URL(baseUrl), value.toString()).toString() else value.toString())
                    }
                }
                TableValues(table, listOf(values))
            }
        }
    }

    /** The rows the server sends for a call: a JSON array of objects. */
    private fun content(call: ApiCall): Flowable<RowValues> = Flowable.defer {
        val url = call.url(baseUrl)
        HttpClients.get().newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw HttpErrorException(response.code, "Http error ${response.code}. Cannot load $url")
            val array = JSONArray(response.body!!.string())
            Flowable.fromIterable((0 until array.length()).map { RowValues(array.getJSONObject(it)) })
        }
    }
}
