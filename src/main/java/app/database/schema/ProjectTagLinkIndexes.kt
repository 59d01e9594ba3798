/*
 * Holds ascending CREATE INDEX SQL for the project_id column of TempProjectTagLinks, built when
 * the object first initializes.
 */
package app.database.schema

import app.database.query.QueryBuilder.SortOrder

object ProjectTagLinkIndexes {
    val projectIdIndex = IndexSqlBuilder.createIndexSql("TempProjectTagLinks", SortOrder.ASC, "project_id")

    val projectIdOrderedIndex = IndexSqlBuilder.createIndexSql("TempProjectTagLinks", SortOrder.ASC, "project_id")
}
