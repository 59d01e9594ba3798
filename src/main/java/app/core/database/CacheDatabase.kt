/*
 * Creates and rebuilds the catalogue cache's SQL schema through the held database. onCreate
 * prefixes each definition in the list with CREATE TABLE and runs it. It then runs the index and
 * document-table statements that the table classes provide, and finally lets CacheManager create
 * its own tables. upgrade drops every listed table, the two document tables and CacheManager's
 * tables. It then returns true, which tells the caller the schema must be created again.
 */
package app.core.database

import app.database.schema.tables.CategoryTable
import app.database.schema.tables.DocumentTable
import app.database.schema.tables.DynamicFieldLinkTable
import app.database.schema.tables.FurnitureVariantLinkTable
import app.database.schema.tables.ShadeCategoryLinkTable
import app.database.schema.tables.ShadeCategoryTable
import app.database.schema.tables.ShadeTable
import app.database.schema.tables.TagLinkTable
import app.ui.factories.CacheManager

/**
 * Schema of the catalogue cache database: the catalogue's content that the content server sends,
 * and the documents of the catalogue and of a load in progress. A new version drops the cache, to
 * be downloaded again.
 */
class CacheDatabase : BaseDatabase, DatabaseHolder {
    /**
     * lateinit, so the holder must assign it before onCreate or upgrade runs, or any access throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var database: Database

    /**
     * Each entry is a table name, then a space, then its column list in parentheses. upgrade takes
     * the text before the first space as the name to drop, so every entry must keep the name first
     * with a single space after it. For example, "shades (_id INTEGER ..." yields "shades".
     */
    private val tables = listOf(
        "catalogs (_id INTEGER PRIMARY KEY, name TEXT, currency TEXT, price_coefficient REAL, datasheet BOOLEAN NOT NULL DEFAULT 1, position INTEGER, primary_binding INTEGER, secondary_binding INTEGER, " +
            "x_dimension_name TEXT, y_dimension_name TEXT, z_dimension_name TEXT, mode_3d TEXT, accessories_photo_style TEXT, shades_photo_style TEXT)",
        "categories (_id INTEGER PRIMARY KEY, catalog_id INTEGER, parent_id INTEGER, name TEXT, reference TEXT, position INTEGER, main_category BOOLEAN NOT NULL DEFAULT 0)",
        "furnitures (_id INTEGER PRIMARY KEY, catalog_id INTEGER, category_id INTEGER, reference TEXT, name TEXT, " +
            "family TEXT, url TEXT, dressing_id INTEGER, display_themes BOOLEAN NOT NULL DEFAULT 0, position INTEGER, " +
            "displayable BOOLEAN NOT NULL DEFAULT 1, room BOOLEAN NOT NULL DEFAULT 0, collection_id INTEGER, door_count INTEGER, " +
            "width REAL, height REAL, depth REAL, provider TEXT, can_be_added_to_cart BOOLEAN NOT NULL DEFAULT 1, price REAL, ecotax REAL, " +
            "diameter REAL, volume REAL, weight REAL, max_load REAL, symbols TEXT, size TEXT, colors TEXT, materials TEXT, parcel_count INTEGER, description TEXT)",
        "furniture_variants_link (_id INTEGER PRIMARY KEY, variant_id INTEGER, furniture_id INTEGER, name TEXT)",
        "furnitures_search (_id INTEGER PRIMARY KEY, furniture_id INTEGER, text TEXT)",
        "dynamic_field_link (_id INTEGER PRIMARY KEY, fieldable_type TEXT, fieldable_id INTEGER, name TEXT, value TEXT, icon TEXT, " +
            "numeric BOOLEAN NOT NULL DEFAULT 0, position INTEGER)",
        "collections (_id INTEGER PRIMARY KEY, catalog_id INTEGER, name TEXT, technical_information TEXT)",
        "companies (_id INTEGER PRIMARY KEY, display_catalog_background BOOLEAN NOT NULL DEFAULT 0)",
        "captures (_id INTEGER PRIMARY KEY, category_id INTEGER, name TEXT, position INTEGER)",
        "parametric_configurations (_id INTEGER PRIMARY KEY, category_id INTEGER, " +
            "width_min REAL, width_max REAL, width_default REAL, height_min REAL, height_max REAL, height_default REAL, " +
            "depth_min REAL, depth_max REAL, depth_default REAL, optissime_width_min REAL, optissime_width_max REAL, optissime_width_default REAL, " +
            "optissime_height_min REAL, optissime_height_max REAL, optissime_height_default REAL, " +
            "optissime_depth_min REAL, optissime_depth_max REAL, optissime_depth_default REAL, " +
            "optissime_door_size_min REAL, optissime_door_size_max REAL, door_width_min REAL, door_width_max REAL, parametric_type TEXT)",
        "home_slides (_id INTEGER PRIMARY KEY, name TEXT, position INTEGER)",
        "home_page_shortcuts (_id INTEGER PRIMARY KEY, home_slide_id INTEGER, type TEXT, target_id INTEGER, target_reference TEXT, x REAL, y REAL)",
        "photo_pois (_id INTEGER PRIMARY KEY, document_id INTEGER, furniture_id INTEGER, x INTEGER, y INTEGER)",
        "shades (_id INTEGER PRIMARY KEY, catalog_id INTEGER, name TEXT, reference TEXT)",
        "theme_links (_id INTEGER PRIMARY KEY, theme_id INTEGER, shade_id INTEGER)",
        "tag_links (_id INTEGER PRIMARY KEY, tag_id INTEGER, taggable_id INTEGER, taggable_type TEXT)",
        "tags (_id INTEGER PRIMARY KEY, catalog_id INTEGER, name TEXT, category TEXT)",
        "shade_categories (_id INTEGER PRIMARY KEY, parent_id INTEGER, name TEXT)",
        "shade_category_links (_id INTEGER PRIMARY KEY, shade_id INTEGER, shade_category_id INTEGER)",
        "zones (_id INTEGER PRIMARY KEY, dressing_id INTEGER, fileable_type TEXT, fileable_id INTEGER, name TEXT, " +
            "overridable INTEGER, is_removable BOOLEAN NOT NULL DEFAULT 0, auto_apply_everywhere BOOLEAN NOT NULL DEFAULT 0, position INTEGER, " +
            "material_ids TEXT, surface REAL, rotation_increment REAL)"
    )

    override fun onCreate() {
        // Statements run one by one in list order. The tables are created first, and only then the
        // indexes on them. The document table's create statement comes before its own indexes, and
        // the temporary document table follows the same order.
        tables.map { "CREATE TABLE $it" }.plus(
            listOf(
                CategoryTable.parentIdIndex, CategoryTable.catalogIndex, CategoryTable.mainCategoryIndex,
                FurnitureVariantLinkTable.variantFurnitureIndex, DynamicFieldLinkTable.fieldableIndex, ShadeTable.catalogIndex, ShadeCategoryTable.parentIdIndex, ShadeCategoryLinkTable.shadeIndex, TagLinkTable.taggableIndex, TagLinkTable.tagIndex,
                DocumentTable.createTableSql, DocumentTable.fileableIndex, DocumentTable.fileIndex,
                DocumentTable.downloadedIndex, DocumentTable.internalIndex,
                DocumentTable.TempDocumentTable.tempCreateTableSql, DocumentTable.TempDocumentTable.tempInternalIndex
            )
        ).forEach(database::execSQL)
        // CacheManager's tables are created last, after the cache's own schema, and upgrade drops
        // them through the same class.
        CacheManager(database).create()
    }

    override fun upgrade(oldVersion: Int, newVersion: Int): Boolean {
        // Names are cut from the definitions at the first space, and documents and documents_temp
        // are added because they are not in the list. IF EXISTS keeps a missing table from failing
        // the drop.
        tables.map { it.substringBefore(' ') }.plus(listOf("documents", "documents_temp"))
            .forEach { database.execSQL("DROP TABLE IF EXISTS $it") }
        CacheManager(database).dropTables(true)
        // oldVersion and newVersion are not consulted. Every upgrade, from any version, drops the
        // whole cache and returns true, so the schema is built anew and empty.
        return true
    }
}
