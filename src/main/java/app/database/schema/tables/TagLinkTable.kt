/*
 * Holds two tag_links indexes, one on taggable_type then taggable_id and one on tag_id alone, all
 * ascending.
 */
package app.database.schema.tables

import app.database.query.QueryBuilder.SortOrder
import app.database.schema.IndexSqlBuilder

object TagLinkTable {
    val taggableIndex = IndexSqlBuilder.createIndexSql("tag_links", SortOrder.ASC, "taggable_type", "taggable_id")

    val tagIndex = IndexSqlBuilder.createIndexSql("tag_links", SortOrder.ASC, "tag_id")
}
