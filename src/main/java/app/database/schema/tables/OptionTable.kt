/*
 * Holds index SQL for options over option_item_id, variant_reference and shade_references, in that
 * order.
 */
package app.database.schema.tables

import app.database.query.QueryBuilder.SortOrder
import app.database.schema.IndexSqlBuilder

object OptionTable {
    val optionItemIndex = IndexSqlBuilder.createIndexSql("options", SortOrder.ASC, "option_item_id", "variant_reference", "shade_references")
}
