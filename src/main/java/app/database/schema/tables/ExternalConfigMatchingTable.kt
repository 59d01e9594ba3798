/*
 * Holds ascending index SQL on furniture_id then theme_id for the ecolix_configuration_matching
 * table.
 */
package app.database.schema.tables

import app.database.query.QueryBuilder.SortOrder
import app.database.schema.IndexSqlBuilder

object ExternalConfigMatchingTable {
    val furnitureThemeIndex = IndexSqlBuilder.createIndexSql("ecolix_configuration_matching", SortOrder.ASC, "furniture_id", "theme_id")
}
