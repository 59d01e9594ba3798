package app.cache.theme

/** Holds the cache whose database the furniture search rows go to. */
internal interface ThemeCacheHolder {
    val cache: BaseCache
}
