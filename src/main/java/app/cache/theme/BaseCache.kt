package app.cache.theme

import app.cache.utils.RowValues
import app.core.database.Database
import app.database.query.TableValues
import app.ui.factories.CacheManager
import com.talrerel.quadenix.core.datalayer.DataLayer
import com.talrerel.quadenix.core.model.objects.runtime.api.ApiCall
import com.talrerel.quadenix.core.tools.Pair
import io.reactivex.Flowable

/**
 * A table of the catalogue cache database that the content server fills: its schema, and its rows
 * made from the server's content.
 */
abstract class BaseCache(protected val cacheManager: CacheManager, protected val dataLayer: DataLayer.DataLayerType?) {

    abstract fun tableName(): String

    /** The tables linked to this one, with the linking column. */
    abstract fun linkedTables(): List<Pair<String, String>>

    abstract fun create()

    /** The rows to insert for the content of a call. */
    open fun toInsertList(call: ApiCall, content: Flowable<RowValues>): Flowable<TableValues> = add(call, content)

    open fun add(call: ApiCall, content: Flowable<RowValues>): Flowable<TableValues> = Flowable.empty()

    /** Drops its tables, or only empties them. */
    open fun dropTables(dropTable: Boolean) {
        deleteTable(dropTable)
    }

    open fun deleteTable(drop: Boolean) {
        emptyInternal(drop)
    }

    open fun emptyInternal(deleteTable: Boolean) {
        if (deleteTable) database().execSQL("DROP TABLE IF EXISTS " + tableName()) else database().delete(tableName(), null)
    }

    fun database(): Database = cacheManager.database

    val database: Database
        get() = database()

    /** A row read in the device's language. */
    class LocalizedResult(row: RowValues) : RowValues.LocalizedRowValues(row.json()) {
        fun localizedString(key: String) = getString(key)

        fun text(key: String) = getString(key)

        fun decimal(key: String) = getDecimal(key)
    }

    companion object {
        @JvmStatic
        fun localizedValues(row: RowValues) = LocalizedResult(row)

        fun RowValues.contentReader() = LocalizedResult(this)
    }
}
