/*
 * Holds index SQL for photo_versions keyed by fileable_type first, then fileable_id, both
 * ascending.
 */
package app.database.schema.tables

import app.database.query.QueryBuilder.SortOrder
import app.database.schema.IndexSqlBuilder

object PhotoVersionTable {
    val fileableIndex = IndexSqlBuilder.createIndexSql("photo_versions", SortOrder.ASC, "fileable_type", "fileable_id")
}
