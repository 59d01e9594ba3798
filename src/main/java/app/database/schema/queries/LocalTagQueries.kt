/*
 * Holds index-creation SQL for the local_tag table on category then name, ascending. Both
 * properties are built with the same arguments.
 */
package app.database.schema.queries

import app.database.query.QueryBuilder
import app.database.schema.IndexSqlBuilder

object LocalTagQueries {
    val categoryNameIndex = IndexSqlBuilder.createIndexSql(
        "local_tag", QueryBuilder.SortOrder.ASC,
        "category", "name"
    )
    val categoryNameSelect = IndexSqlBuilder.createIndexSql(
        "local_tag", QueryBuilder.SortOrder.ASC,
        "category", "name"
    )
}
