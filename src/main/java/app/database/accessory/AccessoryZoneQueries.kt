package app.database.accessory

import app.database.query.QueryBuilder
import app.database.schema.IndexSqlBuilder

/**
 * Static queries for working with the accessory zone table
 */
object AccessoryZoneQueries {
    val createTableSql = AccessoryTable.createTableSql(
        "accessory_zone"
    )
    /**
     * Same layout as the location index: object_type first, then object_id, both ascending.
     */
    val createIndexSql =
        IndexSqlBuilder.createIndexSql(
            "accessory_zone",
            QueryBuilder.SortOrder.ASC,
            "object_type", "object_id"
        )
}
