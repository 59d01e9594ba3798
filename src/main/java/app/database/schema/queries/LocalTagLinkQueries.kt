/*
 * Holds index-creation SQL for the local_tag_link table in two shapes, built once by
 * IndexSqlBuilder. One is a two-column index on taggable_type then taggable_id, the other a
 * single-column index on tag_id. Each select property repeats the arguments of the matching index
 * property.
 */
package app.database.schema.queries

import app.database.query.QueryBuilder
import app.database.schema.IndexSqlBuilder

object LocalTagLinkQueries {
    val taggableIndex = IndexSqlBuilder.createIndexSql(
        "local_tag_link", QueryBuilder.SortOrder.ASC,
        "taggable_type", "taggable_id"
    )
    val tagIdIndex = IndexSqlBuilder.createIndexSql(
        "local_tag_link", QueryBuilder.SortOrder.ASC,
        "tag_id"
    )
    val taggableSelect = IndexSqlBuilder.createIndexSql(
        "local_tag_link", QueryBuilder.SortOrder.ASC,
        "taggable_type", "taggable_id"
    )
    val tagIdSelect = IndexSqlBuilder.createIndexSql(
        "local_tag_link", QueryBuilder.SortOrder.ASC,
        "tag_id"
    )
}
