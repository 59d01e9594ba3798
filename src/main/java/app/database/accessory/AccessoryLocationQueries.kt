package app.database.accessory

import app.database.query.QueryBuilder
import app.database.schema.IndexSqlBuilder

/**
 * Static queries for working with the accessory location table
 */
object AccessoryLocationQueries {
    val createTableSql = AccessoryTable.createTableSql(
        "accessory_location"
    )
    /**
     * Composite index with object_type first, so lookups on object_type alone or on both columns
     * can use it.
     */
    val createIndexSql =
        IndexSqlBuilder.createIndexSql(
            "accessory_location", QueryBuilder.SortOrder.ASC,
            "object_type", "object_id"
        )
}
