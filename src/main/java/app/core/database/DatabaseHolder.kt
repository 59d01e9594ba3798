package app.core.database

/**
 * Keeps the database opened for a schema.
 */
interface DatabaseHolder {
    var database: Database
}
