/*
 * Holds ascending single-column index SQL for the raw_long_1 and raw_string_1 columns of
 * TempRawData.
 */
package app.database.schema

import app.database.query.QueryBuilder.SortOrder

object RawDataIndexes {
    val rawLongIndex = IndexSqlBuilder.createIndexSql("TempRawData", SortOrder.ASC, "raw_long_1")

    val rawStringIndex = IndexSqlBuilder.createIndexSql("TempRawData", SortOrder.ASC, "raw_string_1")
}
