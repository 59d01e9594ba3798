/*
 * Holds index-creation SQL for the furniture_configuration_accessory table, each string built once
 * by IndexSqlBuilder when the object is first accessed. All four properties pass the same table,
 * ascending order and configuration_id column, so they hold the same SQL text.
 */
package app.database.schema.queries

import app.database.query.QueryBuilder
import app.database.schema.IndexSqlBuilder

object FurnitureConfigurationAccessoryQueries {
    val configurationIdIndex = IndexSqlBuilder.createIndexSql(
        "furniture_configuration_accessory", QueryBuilder.SortOrder.ASC,
        "configuration_id"
    )
    val configurationIdDelete = IndexSqlBuilder.createIndexSql(
        "furniture_configuration_accessory", QueryBuilder.SortOrder.ASC,
        "configuration_id"
    )
    val configurationIdSelect = IndexSqlBuilder.createIndexSql(
        "furniture_configuration_accessory", QueryBuilder.SortOrder.ASC,
        "configuration_id"
    )
    val configurationIdUpdate = IndexSqlBuilder.createIndexSql(
        "furniture_configuration_accessory", QueryBuilder.SortOrder.ASC,
        "configuration_id"
    )
}
