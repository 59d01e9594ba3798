/*
 * Holds index-creation SQL for the furniture_configuration_shade table on configuration_id,
 * ascending, built once by IndexSqlBuilder. The three properties pass identical arguments and so
 * hold the same text.
 */
package app.database.schema.queries

import app.database.query.QueryBuilder
import app.database.schema.IndexSqlBuilder

object FurnitureConfigurationShadeQueries {
    val configurationIdIndex = IndexSqlBuilder.createIndexSql(
        "furniture_configuration_shade", QueryBuilder.SortOrder.ASC,
        "configuration_id"
    )
    val configurationIdSelect = IndexSqlBuilder.createIndexSql(
        "furniture_configuration_shade", QueryBuilder.SortOrder.ASC,
        "configuration_id"
    )
    val configurationIdDelete = IndexSqlBuilder.createIndexSql(
        "furniture_configuration_shade", QueryBuilder.SortOrder.ASC,
        "configuration_id"
    )
}
