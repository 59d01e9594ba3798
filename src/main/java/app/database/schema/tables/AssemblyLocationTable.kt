package app.database.schema.tables

import app.database.query.QueryBuilder.SortOrder
import app.database.schema.IndexSqlBuilder

object AssemblyLocationTable {
    val internalIdIndex = IndexSqlBuilder.createIndexSql("assembly_locations", SortOrder.ASC, "internal_id")

    /**
     * Runs once, on first access to the object, and the SQL reaches no caller.
     */
    init {
        // The location type index is built but its result is not kept
        IndexSqlBuilder.createIndexSql("assembly_locations", SortOrder.ASC, "location_type")
    }
}
