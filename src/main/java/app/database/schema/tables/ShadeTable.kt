/*
 * Holds index SQL for shades by catalog_id, and for the separate shades_cc_search table by
 * config_choice then _id.
 */
package app.database.schema.tables

import app.database.query.QueryBuilder.SortOrder
import app.database.schema.IndexSqlBuilder

object ShadeTable {
    val catalogIndex = IndexSqlBuilder.createIndexSql("shades", SortOrder.ASC, "catalog_id")

    val configChoiceIndex = IndexSqlBuilder.createIndexSql("shades_cc_search", SortOrder.ASC, "config_choice", "_id")

}
