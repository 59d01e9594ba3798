/*
 * Holds index-creation SQL for the user_capture table on project_id, ascending, each string built
 * by IndexSqlBuilder when the object is first accessed. All five properties pass identical
 * arguments, so whichever is read, the same statement is returned.
 */
package app.database.schema.queries

import app.database.query.QueryBuilder
import app.database.schema.IndexSqlBuilder

object UserCaptureQueries {
    val projectIdIndex = IndexSqlBuilder.createIndexSql(
        "user_capture", QueryBuilder.SortOrder.ASC, "project_id"
    )
    val projectIdSelect = IndexSqlBuilder
        .createIndexSql(
            "user_capture", QueryBuilder.SortOrder.ASC, "project_id"
        )
    val projectIdInsert = IndexSqlBuilder.createIndexSql(
        "user_capture", QueryBuilder.SortOrder.ASC, "project_id"
    )
    val projectIdUpdate = IndexSqlBuilder.createIndexSql(
        "user_capture", QueryBuilder.SortOrder.ASC, "project_id"
    )
    val projectIdDelete = IndexSqlBuilder.createIndexSql(
        "user_capture", QueryBuilder.SortOrder.ASC, "project_id"
    )
}
