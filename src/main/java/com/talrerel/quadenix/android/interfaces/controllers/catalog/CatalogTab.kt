package com.talrerel.quadenix.android.interfaces.controllers.catalog

/** The tabs of the multi-catalogue. */
enum class CatalogTab { CATALOG, COLLECTION, BOOKMARKS }
