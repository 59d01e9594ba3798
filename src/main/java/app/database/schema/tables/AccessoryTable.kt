/*
 * Holds index SQL for accessories by catalog_id, and for the separate accessories_cc_search table
 * by config_choice then _id.
 */
package app.database.schema.tables

import app.database.query.QueryBuilder.SortOrder
import app.database.schema.IndexSqlBuilder

object AccessoryTable {
    val catalogIndex = IndexSqlBuilder.createIndexSql("accessories", SortOrder.ASC, "catalog_id")

    val configChoiceIndex = IndexSqlBuilder.createIndexSql("accessories_cc_search", SortOrder.ASC, "config_choice", "_id")
}
