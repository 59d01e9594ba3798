package app.database.query

import app.core.database.Database

/**
 * Deletes the rows of a table whose _id a query selects.
 */
object DeleteHelper {
    @JvmStatic
    fun deleteIn(database: Database, table: String, query: QueryBuilder) = database.delete(table, "_id IN ($query)")

    @JvmStatic
    fun delete(database: Database, table: String, query: QueryBuilder) = deleteIn(database, table, query)
}
