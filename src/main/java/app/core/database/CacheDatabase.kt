package app.core.database

import app.database.schema.tables.CategoryTable
import app.database.schema.tables.DocumentTable
import app.database.schema.tables.FurnitureVariantLinkTable
import app.database.schema.tables.ShadeTable
import app.database.schema.tables.TagLinkTable
import app.ui.factories.CacheManager

/**
 * Schema of the catalogue cache database: the catalogue's content that the content server sends,
 * and the documents of the catalogue and of a load in progress. A new version drops the cache, to
 * be downloaded again.
 */
class CacheDatabase : BaseDatabase, DatabaseHolder {
    override lateinit var database: Database

    private val tables = listOf(
        "catalogs (_id INTEGER PRIMARY KEY, name TEXT, currency TEXT, price_coefficient REAL, datasheet BOOLEAN NOT NULL DEFAULT 1, position INTEGER, primary_binding INTEGER, secondary_binding INTEGER)",
        "categories (_id INTEGER PRIMARY KEY, catalog_id INTEGER, parent_id INTEGER, name TEXT, reference TEXT, position INTEGER, main_category BOOLEAN NOT NULL DEFAULT 0)",
        "furnitures (_id INTEGER PRIMARY KEY, catalog_id INTEGER, category_id INTEGER, reference TEXT, name TEXT, " +
            "family TEXT, url TEXT, dressing_id INTEGER, display_themes BOOLEAN NOT NULL DEFAULT 0, position INTEGER)",
        "furniture_variants_link (_id INTEGER PRIMARY KEY, variant_id INTEGER, furniture_id INTEGER, name TEXT)",
        "furnitures_search (_id INTEGER PRIMARY KEY, furniture_id INTEGER, text TEXT)",
        "home_slides (_id INTEGER PRIMARY KEY, name TEXT, position INTEGER)",
        "home_page_shortcuts (_id INTEGER PRIMARY KEY, home_slide_id INTEGER, type TEXT, target_id INTEGER, target_reference TEXT, x REAL, y REAL)",
        "photo_pois (_id INTEGER PRIMARY KEY, document_id INTEGER, furniture_id INTEGER, x INTEGER, y INTEGER)",
        "shades (_id INTEGER PRIMARY KEY, catalog_id INTEGER, name TEXT, reference TEXT)",
        "theme_links (_id INTEGER PRIMARY KEY, theme_id INTEGER, shade_id INTEGER)",
        "tag_links (_id INTEGER PRIMARY KEY, tag_id INTEGER, taggable_id INTEGER, taggable_type TEXT)"
    )

    override fun onCreate() {
        tables.map { "CREATE TABLE $it" }.plus(
            listOf(
                CategoryTable.parentIdIndex, CategoryTable.catalogIndex, CategoryTable.mainCategoryIndex,
                FurnitureVariantLinkTable.variantFurnitureIndex, ShadeTable.catalogIndex, TagLinkTable.taggableIndex, TagLinkTable.tagIndex,
                DocumentTable.tableName, DocumentTable.fileableIndex, DocumentTable.fileIndex,
                DocumentTable.downloadedIndex, DocumentTable.internalIndex,
                DocumentTable.TempDocumentTable.tempTableName, DocumentTable.TempDocumentTable.tempInternalIndex
            )
        ).forEach(database::execSQL)
        CacheManager(database).create()
    }

    override fun upgrade(oldVersion: Int, newVersion: Int): Boolean {
        tables.map { it.substringBefore(' ') }.plus(listOf("documents", "documents_temp"))
            .forEach { database.execSQL("DROP TABLE IF EXISTS $it") }
        CacheManager(database).dropTables(true)
        return true
    }
}
