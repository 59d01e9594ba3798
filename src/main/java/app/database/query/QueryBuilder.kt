package app.database.query

/**
 * Builds the text of a SELECT query. Values are written into the text as SQL literals (strings
 * quoted, booleans as 1 and 0); a null value compares as IS NULL. Table and column names are
 * written as given.
 */
class QueryBuilder private constructor(capacity: Int) {
    private val text = StringBuilder(capacity)
    private var distinct = false
    private val columns = ArrayList<String>()
    private var from: String? = null
    private val joins = ArrayList<Join>()
    private val conditions = ArrayList<String>()

    enum class SortOrder { ASC, DESC }

    /** JOIN table ON table.column = otherTable.otherColumn. */
    class Join(private val table: String, private val column: String, private val otherTable: String, private val otherColumn: String) {
        override fun toString() = " JOIN $table ON $table.$column = $otherTable.$otherColumn"
    }

    /** Selects the columns of a table, or all of them when none is given. */
    fun select(table: String, distinct: Boolean, vararg columns: String) {
        this.distinct = this.distinct || distinct
        if (columns.isEmpty()) this.columns.add("$table.*") else columns.mapTo(this.columns) { "$table.$it" }
    }

    fun from(table: String) {
        from = table
    }

    fun join(join: Join) {
        joins.add(join)
    }

    fun where(table: String, column: String, value: Any?) {
        conditions.add(whereEquals(table, column, value))
    }

    fun whereIn(table: String, column: String, values: Collection<*>) {
        conditions.add(inClause(table, column, values))
    }

    /** Joins this query's rows to those of an outer query: table.column = otherTable.otherColumn. */
    fun on(table: String, column: String, otherTable: String, otherColumn: String) {
        conditions.add("$table.$column = $otherTable.$otherColumn")
    }

    /** Keeps the rows for which the other query, joined to them with [on], finds nothing. */
    fun and(other: QueryBuilder) {
        conditions.add("NOT EXISTS ($other)")
    }

    override fun toString(): String {
        text.setLength(0)
        text.append("SELECT ")
        if (distinct) text.append("DISTINCT ")
        columns.joinTo(text, ", ")
        from?.let { text.append(" FROM ").append(it) }
        joins.forEach { text.append(it) }
        if (conditions.isNotEmpty()) conditions.joinTo(text, " AND ", " WHERE ")
        return text.toString()
    }

    companion object {
        @JvmStatic
        fun create(capacity: Int) = QueryBuilder(capacity)

        /** table.column = value, or table.column IS NULL. */
        @JvmStatic
        fun whereEquals(table: String, column: String, value: Any?): String =
            if (value == null) "$table.$column IS NULL" else "$table.$column = ${literal(value)}"

        /** [whereEquals], or table.column IN (…) for a collection of values. */
        @JvmStatic
        fun whereClause(table: String, column: String, value: Any?): String =
            if (value is Collection<*>) inClause(table, column, value) else whereEquals(table, column, value)

        private fun inClause(table: String, column: String, values: Collection<*>) =
            values.joinToString(",", "$table.$column IN (", ")") { if (it == null) "NULL" else literal(it) }

        private fun literal(value: Any): String = when (value) {
            is String -> "'" + value.replace("'", "''") + "'"
            is Boolean -> if (value) "1" else "0"
            else -> value.toString()
        }
    }
}
