/*
 * Holds index-creation SQL for the whitepage_capture table on project_id, ascending, each string
 * built by IndexSqlBuilder when the object is first accessed. All six properties pass the same
 * table, sort order and column, so they hold the same statement whichever name is read.
 */
package app.database.schema.queries

import app.database.query.QueryBuilder
import app.database.schema.IndexSqlBuilder

object WhitepageCaptureQueries {
    val projectIdIndex = IndexSqlBuilder.createIndexSql(
        "whitepage_capture", QueryBuilder.SortOrder.ASC,
        "project_id"
    )
    val projectIdSelect = IndexSqlBuilder
        .createIndexSql(
            "whitepage_capture", QueryBuilder.SortOrder.ASC, "project_id"
        )
    val projectIdInsert = IndexSqlBuilder.createIndexSql(
        "whitepage_capture", QueryBuilder.SortOrder.ASC, "project_id"
    )
    val projectIdUpdate = IndexSqlBuilder.createIndexSql(
        "whitepage_capture", QueryBuilder.SortOrder.ASC, "project_id"
    )
    val projectIdDelete = IndexSqlBuilder.createIndexSql(
        "whitepage_capture", QueryBuilder.SortOrder.ASC, "project_id"
    )
    val projectIdLookup = IndexSqlBuilder.createIndexSql(
        "whitepage_capture", QueryBuilder.SortOrder.ASC,
        "project_id"
    )
}
