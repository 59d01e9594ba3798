/*
 * Holds index SQL on dynamic_field_link for lookups by fieldable_type, or by fieldable_type plus
 * fieldable_id.
 */
package app.database.schema.tables

import app.database.query.QueryBuilder.SortOrder
import app.database.schema.IndexSqlBuilder

object DynamicFieldLinkTable {
    val fieldableIndex = IndexSqlBuilder.createIndexSql("dynamic_field_link", SortOrder.ASC, "fieldable_type", "fieldable_id")
}
