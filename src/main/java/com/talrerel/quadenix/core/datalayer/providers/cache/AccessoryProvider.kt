package com.talrerel.quadenix.core.datalayer.providers.cache

/** The accessories of the catalogue, from the catalogue cache database. */
interface AccessoryProvider
