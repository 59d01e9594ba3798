/*
 * Holds ascending index SQL on catalog_id for the catalog_lang_links table.
 */
package app.database.schema.tables

import app.database.query.QueryBuilder.SortOrder
import app.database.schema.IndexSqlBuilder

object CatalogLangLinkTable {
    val catalogIndex = IndexSqlBuilder.createIndexSql("catalog_lang_links", SortOrder.ASC, "catalog_id")
}
