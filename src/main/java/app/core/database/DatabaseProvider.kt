package app.core.database

/**
 * The schema of the catalogue cache database.
 */
object DatabaseProvider {
    private val cache = CacheDatabase()

    @JvmStatic
    fun get(): BaseDatabase = cache
}
