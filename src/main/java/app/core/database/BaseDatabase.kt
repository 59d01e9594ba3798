package app.core.database

/**
 * The schema of a database: created on the first open, upgraded on a new version.
 */
interface BaseDatabase {
    fun onCreate()

    /** Upgrades the schema; true when it must be created again. */
    fun upgrade(oldVersion: Int, newVersion: Int): Boolean
}
