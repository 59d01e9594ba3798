/*
 * Holds index SQL on furniture_variants_link with variant_id leading and furniture_id second, both
 * ascending.
 */
package app.database.schema.tables

import app.database.query.QueryBuilder.SortOrder
import app.database.schema.IndexSqlBuilder

object FurnitureVariantLinkTable {
    val variantFurnitureIndex = IndexSqlBuilder.createIndexSql("furniture_variants_link", SortOrder.ASC, "variant_id", "furniture_id")
}
