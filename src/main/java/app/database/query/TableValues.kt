package app.database.query

/**
 * Rows to write into one table.
 */
class TableValues(val tableName: String, val rows: List<ColumnValues>)
