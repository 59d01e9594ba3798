package app.core.database

/**
 * The schema of the catalogue cache database.
 */
object DatabaseProvider {
    private val cache = CacheDatabase()

    @JvmStatic
    fun get(): BaseDatabase = cache

    /** The catalogue cache database, once opened. */
    @JvmStatic
    fun database(): Database = cache.database
}
