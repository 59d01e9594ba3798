package app.wrap.providers.cache

/** The versions of the catalogue, from the catalogue cache database. */
interface VersionProvider
