/*
 * Holds index SQL for shade_category_links led by shade_id, then shade_category_id, both
 * ascending.
 */
package app.database.schema.tables

import app.database.query.QueryBuilder.SortOrder
import app.database.schema.IndexSqlBuilder

object ShadeCategoryLinkTable {
    val shadeIndex = IndexSqlBuilder.createIndexSql("shade_category_links", SortOrder.ASC, "shade_id", "shade_category_id")
}
