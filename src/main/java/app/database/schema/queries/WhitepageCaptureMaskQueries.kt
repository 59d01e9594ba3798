/*
 * Holds index-creation SQL for the whitepage_capture_mask table on capture_id, ascending, built
 * once by IndexSqlBuilder. The three properties pass identical arguments and so hold the same
 * text.
 */
package app.database.schema.queries

import app.database.query.QueryBuilder
import app.database.schema.IndexSqlBuilder

object WhitepageCaptureMaskQueries {
    val captureIdIndex = IndexSqlBuilder.createIndexSql(
        "whitepage_capture_mask", QueryBuilder.SortOrder.ASC,
        "capture_id"
    )
    val captureIdSelect = IndexSqlBuilder
        .createIndexSql(
            "whitepage_capture_mask", QueryBuilder.SortOrder.ASC,
            "capture_id"
        )
    val captureIdDelete = IndexSqlBuilder.createIndexSql(
        "whitepage_capture_mask", QueryBuilder.SortOrder.ASC,
        "capture_id"
    )
}
