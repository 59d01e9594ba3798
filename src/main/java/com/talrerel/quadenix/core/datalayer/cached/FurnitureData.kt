package com.talrerel.quadenix.core.datalayer.cached

import app.core.database.DatabaseProvider
import app.database.query.QueryBuilder
import app.database.query.QueryCursor.ColumnType
import com.talrerel.quadenix.core.model.enums.furniture.ShadeConfig
import com.talrerel.quadenix.core.model.objects.server.Category
import com.talrerel.quadenix.core.model.objects.server.Furniture
import com.talrerel.quadenix.core.model.objects.server.FurnitureVariant
import io.reactivex.Flowable

/**
 * The catalogue's furniture with its variants, read from the cache database.
 */
class FurnitureData {

    /** The furniture with these ids that the catalogue has. */
    fun getByIds(ids: List<Long>): Flowable<Furniture> = read { it.whereIn("furnitures", "_id", ids) }

    /** The furniture of a category, by position. */
    fun getChildrenOfCategory(category: Category): Flowable<Furniture> = read {
        it.where("furnitures", "category_id", category.id())
        it.orderBy("furnitures", "position", QueryBuilder.SortOrder.ASC)
    }

    private fun read(filter: (QueryBuilder) -> Unit): Flowable<Furniture> = Flowable.defer {
        val query = QueryBuilder.create(100)
        query.select("furnitures", false, "_id", "reference", "name", "family", "url", "dressing_id", "display_themes")
        query.from("furnitures")
        filter(query)
        val found = ArrayList<Furniture>()
        val variants = HashMap<Long, MutableList<FurnitureVariant>>()
        DatabaseProvider.database().query(
            "SELECT furniture_id, variant_id, name FROM furniture_variants_link ORDER BY variant_id", ColumnType.LONG, ColumnType.LONG, ColumnType.STRING
        ).use {
            while (it.moveToNext()) variants.getOrPut(it.getLong(0)) { ArrayList() }.add(FurnitureVariant(it.getLong(1), it.getString(2) ?: ""))
        }
        DatabaseProvider.database().query(
            query.toString(), ColumnType.LONG, ColumnType.STRING, ColumnType.STRING, ColumnType.STRING,
            ColumnType.STRING, ColumnType.LONG, ColumnType.BOOLEAN
        ).use {
            while (it.moveToNext()) {
                found.add(
                    Furniture(
                        it.getLong(0), it.getString(1) ?: "", it.getString(2) ?: "", it.getString(3), it.getString(4),
                        ShadeConfig.NO_CONFIG, if (it.asLongOrZero(5) == 0L) null else it.getLong(5), it.getBoolean(6),
                        variants[it.getLong(0)] ?: emptyList()
                    )
                )
            }
        }
        Flowable.fromIterable(found)
    }
}
