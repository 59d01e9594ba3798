package app.core.database

import app.database.query.ColumnValues
import app.database.query.QueryCursor
import app.database.query.QueryCursor.ColumnType
import app.database.query.TableValues

/**
 * An SQL database.
 */
interface Database {
    fun execSQL(sqlStatement: String)

    /** Runs the query; the cursor reads its columns with the given types and must be closed. */
    fun query(sqlQuery: String, vararg dataTypes: ColumnType): QueryCursor

    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("queryTypes")
    fun query(sqlQuery: String, dataTypes: Array<ColumnType>): QueryCursor = query(sqlQuery, *dataTypes)

    /** Runs the query with its ? parameters bound to these values, in order; see [query]. */
    fun queryWithArgs(sqlQuery: String, args: Array<String>, vararg dataTypes: ColumnType): QueryCursor

    fun insert(tableName: String, toInsert: ColumnValues): Long

    /** Inserts the rows; their row ids, in order. */
    fun insertAll(toInsert: MutableList<TableValues>): MutableList<Long>

    /** Updates with the values of each row the rows the where clause selects; the rows changed. */
    fun updateAll(toUpdate: MutableList<TableValues>, where: String): Int

    /** Deletes the rows the where clause selects, all of them for null; the rows deleted. */
    fun delete(tableName: String, where: String?): Int

    /** Deletes the rows the where clause selects, its ? parameters bound to these values; the rows deleted. */
    fun deleteWithArgs(tableName: String, where: String, args: Array<String>): Int
}
