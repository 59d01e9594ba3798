/*
 * Holds index-creation SQL for the furniture_configuration table on furniture_id, ascending, built
 * by IndexSqlBuilder during the object's one-time initialization. All five properties pass
 * identical arguments and so hold the same text.
 */
package app.database.schema.queries

import app.database.query.QueryBuilder
import app.database.schema.IndexSqlBuilder

object FurnitureConfigurationQueries {
    val furnitureIdIndex = IndexSqlBuilder.createIndexSql(
        "furniture_configuration", QueryBuilder.SortOrder.ASC,
        "furniture_id"
    )
    val furnitureIdSelect = IndexSqlBuilder
        .createIndexSql(
            "furniture_configuration",
            QueryBuilder.SortOrder.ASC, "furniture_id"
        )
    val furnitureIdInsert = IndexSqlBuilder.createIndexSql(
        "furniture_configuration", QueryBuilder.SortOrder.ASC,
        "furniture_id"
    )
    val furnitureIdDelete = IndexSqlBuilder.createIndexSql(
        "furniture_configuration", QueryBuilder.SortOrder.ASC,
        "furniture_id"
    )

    /**
     * Kotlin runs this block in declaration order, after furnitureIdDelete is set and before
     * furnitureIdLookup, so IndexSqlBuilder is called six times in total when the object is first
     * used.
     */
    init {
        // built once more here, the result is not kept
        IndexSqlBuilder.createIndexSql(
            "furniture_configuration", QueryBuilder.SortOrder.ASC,
            "furniture_id"
        )
    }

    val furnitureIdLookup = IndexSqlBuilder.createIndexSql(
        "furniture_configuration", QueryBuilder.SortOrder.ASC,
        "furniture_id"
    )
}
