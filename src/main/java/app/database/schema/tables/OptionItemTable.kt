/*
 * Holds one three-column ascending index for option_items, on item_reference, link_type, then
 * furniture_reference.
 */
package app.database.schema.tables

import app.database.query.QueryBuilder.SortOrder
import app.database.schema.IndexSqlBuilder

object OptionItemTable {
    val itemReferenceIndex = IndexSqlBuilder.createIndexSql("option_items", SortOrder.ASC, "item_reference", "link_type", "furniture_reference")
}
