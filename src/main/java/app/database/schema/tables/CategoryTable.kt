/*
 * Each value is a single-column ascending CREATE INDEX string for categories, on parent_id,
 * catalog_id or main_category; nothing in this object executes them.
 */
package app.database.schema.tables

import app.database.query.QueryBuilder.SortOrder
import app.database.schema.IndexSqlBuilder

/**
 * Category table indexes
 */
object CategoryTable {
    val parentIdIndex = IndexSqlBuilder.createIndexSql("categories", SortOrder.ASC, "parent_id")

    val catalogIndex = IndexSqlBuilder.createIndexSql("categories", SortOrder.ASC, "catalog_id")

    val mainCategoryIndex = IndexSqlBuilder.createIndexSql("categories", SortOrder.ASC, "main_category")
}
