package app.cache

/**
 * Something holding cached data that can be cleared.
 */
interface CacheClearable {
    fun clearCache()
}
