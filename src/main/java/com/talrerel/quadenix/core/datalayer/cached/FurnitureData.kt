package com.talrerel.quadenix.core.datalayer.cached

import app.core.database.DatabaseHolder
import app.core.database.DatabaseProvider
import app.database.query.QueryBuilder
import app.database.query.QueryCursor.ColumnType
import com.talrerel.quadenix.core.model.enums.furniture.ShadeConfig
import com.talrerel.quadenix.core.model.objects.server.Furniture
import io.reactivex.Flowable

/**
 * The catalogue's furniture, read from the cache database.
 */
class FurnitureData {

    /** The furniture with these ids that the catalogue has. */
    fun getByIds(ids: List<Long>): Flowable<Furniture> = Flowable.defer {
        val query = QueryBuilder.create(100)
        query.select("furnitures", false, "_id", "reference", "name", "family", "url", "dressing_id", "display_themes")
        query.from("furnitures")
        query.whereIn("furnitures", "_id", ids)
        val found = ArrayList<Furniture>()
        (DatabaseProvider.get() as DatabaseHolder).database.query(
            query.toString(), ColumnType.LONG, ColumnType.STRING, ColumnType.STRING, ColumnType.STRING,
            ColumnType.STRING, ColumnType.LONG, ColumnType.BOOLEAN
        ).use {
            while (it.moveToNext()) {
                found.add(
                    Furniture(
                        it.getLong(0), it.getString(1) ?: "", it.getString(2) ?: "", it.getString(3), it.getString(4),
                        ShadeConfig.NO_CONFIG, if (it.asLongOrZero(5) == 0L) null else it.getLong(5), it.getBoolean(6)
                    )
                )
            }
        }
        Flowable.fromIterable(found)
    }
}
