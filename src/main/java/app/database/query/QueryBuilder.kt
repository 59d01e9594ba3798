package app.database.query

/**
 * Builds the text of a query: a SELECT, or an INSERT … SELECT. Values are written into the text as
 * SQL literals (strings quoted, booleans as 1 and 0); a null value compares as IS NULL. Table and
 * column names are written as given.
 */
class QueryBuilder private constructor(capacity: Int) {
    private val text = StringBuilder(capacity)
    private var distinct = false
    private val columns = ArrayList<String>()
    private var from: String? = null
    private val joins = ArrayList<Join>()
    private val conditions = ArrayList<String>()
    private val groups = ArrayList<String>()
    private var having: String? = null
    private val orders = ArrayList<String>()
    private val unions = ArrayList<QueryBuilder>()
    private var whole: String? = null

    enum class SortOrder { ASC, DESC }

    enum class Comparison(val operator: String) { MORE_OR_EQUAL(">=") }

    /** JOIN table ON table.column = otherTable.otherColumn, and the added conditions. */
    class Join(private val table: String, private val column: String, private val otherTable: String, private val otherColumn: String) {
        internal var left = false
        private val conditions = ArrayList<String>()

        fun where(table: String, column: String, value: Any?) {
            conditions.add(whereEquals(table, column, value))
        }

        fun addCondition(table: String, column: String, value: Any?) = where(table, column, value)

        override fun toString() = (if (left) " LEFT" else "") + " JOIN $table ON $table.$column = $otherTable.$otherColumn" +
            conditions.joinToString("") { " AND $it" }
    }

    /** Free text found in any of the columns added (LIKE, case-insensitive). */
    class SearchClause private constructor() {
        private val columns = ArrayList<String>()

        fun add(table: String, column: String, text: String) {
            columns.add("$table.$column LIKE ${literal("%$text%")}")
        }

        override fun toString() = columns.joinToString(" OR ", "(", ")")

        companion object {
            @JvmStatic
            fun create() = SearchClause()
        }
    }

    /** Selects the columns of a table, or all of them when none is given. */
    fun select(table: String, distinct: Boolean, vararg columns: String) {
        this.distinct = this.distinct || distinct
        if (columns.isEmpty()) this.columns.add("$table.*") else columns.mapTo(this.columns) { "$table.$it" }
    }

    /** Selects a value as a column. */
    fun selectValue(value: Any, distinct: Boolean) {
        this.distinct = this.distinct || distinct
        columns.add(literal(value))
    }

    fun selectConstant(value: Any, distinct: Boolean) = selectValue(value, distinct)

    fun selectCount(table: String, column: String, distinct: Boolean) {
        columns.add("COUNT(" + (if (distinct) "DISTINCT " else "") + "$table.$column)")
    }

    /** This query becomes the other one, limited to count rows from offset. */
    fun selectLimited(query: QueryBuilder, count: Int, offset: Int) {
        whole = "$query LIMIT $count OFFSET $offset"
    }

    /** Selects whether the other query finds a row, as the given SQL type. */
    fun selectExists(query: QueryBuilder, type: String) {
        columns.add("CAST(EXISTS ($query) AS $type)")
    }

    fun from(table: String) {
        from = table
    }

    fun join(join: Join) {
        joins.add(join)
    }

    fun leftJoin(join: Join) {
        join.left = true
        joins.add(join)
    }

    fun where(table: String, column: String, value: Any?) {
        conditions.add(Companion.whereEquals(table, column, value))
    }

    fun whereEquals(table: String, column: String, value: Any?) = where(table, column, value)

    fun whereIn(table: String, column: String, values: Collection<*>) {
        conditions.add(inClause(table, column, values))
    }

    /** Keeps the rows whose first selected column is among the other query's values. */
    fun whereIn(other: QueryBuilder) {
        conditions.add("${columns.first()} IN ($other)")
    }

    fun whereExists(other: QueryBuilder) {
        conditions.add("EXISTS ($other)")
    }

    fun whereMatches(clause: SearchClause) {
        conditions.add(clause.toString())
    }

    /** Joins this query's rows to those of an outer query: table.column = otherTable.otherColumn. */
    fun on(table: String, column: String, otherTable: String, otherColumn: String) {
        conditions.add("$table.$column = $otherTable.$otherColumn")
    }

    fun whereColumnsEqual(table: String, column: String, otherTable: String, otherColumn: String) = on(table, column, otherTable, otherColumn)

    /** Keeps the rows for which the other query, joined to them with [on], finds nothing. */
    fun whereNotExists(other: QueryBuilder) {
        conditions.add("NOT EXISTS ($other)")
    }

    fun groupBy(table: String, column: String) = groupBy("$table.$column")

    fun groupBy(column: String) {
        groups.add(column)
    }

    /** Keeps the groups whose count of the first selected column (distinct values, for a distinct query) compares so to the value. */
    fun having(comparison: Comparison, value: Int) {
        having = "COUNT(" + (if (distinct) "DISTINCT " else "") + "${columns.first()}) ${comparison.operator} $value"
    }

    fun orderBy(table: String, column: String, order: SortOrder) {
        orders.add("$table.$column $order")
    }

    fun orderBy(column: String, ascending: Boolean) {
        orders.add(column + if (ascending) " ASC" else " DESC")
    }

    /** Adds the other query's rows to this one's (UNION). */
    fun union(other: QueryBuilder) {
        unions.add(other)
    }

    /** This query becomes INSERT INTO table (columns) followed by the other query. */
    fun insertInto(table: String, query: QueryBuilder, vararg columns: String) {
        whole = "INSERT INTO $table (${columns.joinToString(", ")}) $query"
    }

    override fun toString(): String {
        whole?.let { return it }
        text.setLength(0)
        text.append("SELECT ")
        if (distinct) text.append("DISTINCT ")
        columns.joinTo(text, ", ")
        from?.let { text.append(" FROM ").append(it) }
        joins.forEach { text.append(it) }
        if (conditions.isNotEmpty()) conditions.joinTo(text, " AND ", " WHERE ")
        if (groups.isNotEmpty()) groups.joinTo(text, ", ", " GROUP BY ")
        having?.let { text.append(" HAVING ").append(it) }
        if (orders.isNotEmpty()) orders.joinTo(text, ", ", " ORDER BY ")
        unions.forEach { text.append(" UNION ").append(it) }
        return text.toString()
    }

    companion object {
        @JvmStatic
        fun create(capacity: Int) = QueryBuilder(capacity)

        /** table.column = value, or table.column IS NULL. */
        @JvmStatic
        fun whereEquals(table: String, column: String, value: Any?): String =
            if (value == null) "$table.$column IS NULL" else "$table.$column = ${literal(value)}"

        @JvmStatic
        fun stringFor(table: String, column: String, value: Any?) = whereEquals(table, column, value)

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
