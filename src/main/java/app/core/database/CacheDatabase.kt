package app.core.database

import app.database.schema.tables.DocumentTable

/**
 * Schema of the catalogue cache database: the furniture, the documents of the catalogue and the
 * ones of a load in progress. A new version drops the cache, to be downloaded again.
 */
class CacheDatabase : BaseDatabase, DatabaseHolder {
    override lateinit var database: Database

    override fun onCreate() {
        listOf(
            "CREATE TABLE furnitures (_id INTEGER PRIMARY KEY, catalog_id INTEGER, reference TEXT, name TEXT, " +
                "family TEXT, url TEXT, dressing_id INTEGER, display_themes BOOLEAN NOT NULL DEFAULT 0)",
            DocumentTable.tableName, DocumentTable.fileableIndex, DocumentTable.fileIndex,
            DocumentTable.downloadedIndex, DocumentTable.internalIndex,
            DocumentTable.TempDocumentTable.tempTableName, DocumentTable.TempDocumentTable.tempInternalIndex
        ).forEach(database::execSQL)
    }

    override fun upgrade(oldVersion: Int, newVersion: Int): Boolean {
        listOf("furnitures", "documents", "documents_temp").forEach { database.execSQL("DROP TABLE IF EXISTS $it") }
        return true
    }
}
