package app.wrap.providers.cache

/** The options of the catalogue, from the catalogue cache database. */
interface OptionProvider
