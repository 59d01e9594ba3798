/*
 * Holds ascending index SQL on parent_id for the shade_categories table.
 */
package app.database.schema.tables

import app.database.query.QueryBuilder.SortOrder
import app.database.schema.IndexSqlBuilder

object ShadeCategoryTable {
    val parentIdIndex = IndexSqlBuilder.createIndexSql("shade_categories", SortOrder.ASC, "parent_id")
}
