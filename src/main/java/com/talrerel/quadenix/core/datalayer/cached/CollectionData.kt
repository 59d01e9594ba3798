package com.talrerel.quadenix.core.datalayer.cached

import app.core.database.DatabaseProvider
import app.database.query.QueryCursor.ColumnType
import com.talrerel.quadenix.core.model.objects.server.Collection

/**
 * The catalogue's collections, read from the cache database.
 */
class CollectionData {

    /** The collection with this id, none when the catalogue has none. */
    fun byId(id: Long): Collection? =
        DatabaseProvider.database().queryWithArgs(
            "SELECT _id, catalog_id, name, technical_information FROM collections WHERE _id = ?", arrayOf(id.toString()),
            ColumnType.LONG, ColumnType.LONG, ColumnType.STRING, ColumnType.STRING
        ).use {
            if (it.moveToNext()) Collection(it.getLong(0), it.getLong(1), it.getString(2) ?: "", it.getString(3)) else null
        }
}
