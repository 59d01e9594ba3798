/*
 * Builds CREATE INDEX IF NOT EXISTS statements as strings, naming each index table_col1_..._idx so
 * the name follows from the inputs and running the same statement again is a no-op.
 */
package app.database.schema

import app.database.query.QueryBuilder.SortOrder

/**
 * WARNING: Column and table names are not sanitized against sql injection
 */
object IndexSqlBuilder {
    fun createIndexSql(tableName: String, orderBy: SortOrder, vararg columns: String): String {
        var columnWritten = false
        val orderSql = when (orderBy) {
            SortOrder.ASC -> " ASC"
            SortOrder.DESC -> " DESC"
            else -> throw IllegalArgumentException("Unsuported order by : $orderBy")
        }

        // Example: ("tags", DESC, "a", "b") gives CREATE INDEX IF NOT EXISTS tags_a_b_idx ON
        // tags(a DESC,b DESC).
        return StringBuilder("CREATE INDEX IF NOT EXISTS ")
                // Index name
                .append(tableName).append("_")
                .apply { columns.forEach { append(it).append("_") } }
                .append("idx ON ")
                // Table name
                .append(tableName).append("(")
                // Columns
                .apply {
                    columns.forEach {
                        // The flag puts a comma before each column but the first, and every column
                        // gets the same direction.
                        if (columnWritten) append(",")
                        append(it).append(orderSql)
                        columnWritten = true
                    }
                }
                .append(")")
                .toString()
    }
}
