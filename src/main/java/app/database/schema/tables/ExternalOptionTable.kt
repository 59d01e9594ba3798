/*
 * Holds ascending index SQL on current_article_id for the ecolix_option table.
 */
package app.database.schema.tables

import app.database.query.QueryBuilder.SortOrder
import app.database.schema.IndexSqlBuilder

object ExternalOptionTable {
    val currentArticleIndex = IndexSqlBuilder.createIndexSql("ecolix_option", SortOrder.ASC, "current_article_id")
}
