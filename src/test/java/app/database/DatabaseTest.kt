/*
 * Tests the two databases the app opens, the user one held by StorageManager and the catalogue
 * cache reached through DatabaseProvider. One test checks the created schema against sqlite_master
 * and checks a constraint on the cache's documents table. Another writes, updates, reads and
 * deletes project rows and checks that a deleted project takes its furniture configuration with
 * it. The last two reset the DatabaseImplCache singleton by reflection and then open a cache at
 * version 118, once with a legacy cache file that can be moved and once with a folder in its
 * place.
 */
package app.database

import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import app.core.database.DatabaseHolder
import app.core.database.DatabaseProvider
import app.database.query.ColumnValues
import app.database.query.QueryBuilder
import app.database.query.QueryCursor.ColumnType
import app.database.query.TableValues
import app.database.schema.IndexSqlBuilder
import app.sdk.core.database.DatabaseImplCache
import app.sdk.core.impl.SdkFileImpl
import app.storage.cart.StorageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import sdk.preferences.Preferences
import testsupport.AppTest
import testsupport.Catalogue

/** The databases the start opens: the user's (StorageManager) and the catalogue cache. */
class DatabaseTest : AppTest() {
    /**
     * Robolectric's application context, used for the cache file paths and for preferences.
     */
    private val context = RuntimeEnvironment.getApplication()
    private val user = StorageManager.instance.database
    private val cache = (DatabaseProvider.get() as DatabaseHolder).database

    /**
     * Collects the names of one sqlite_master object type into a set; generateSequence stops at
     * the first null, which is returned once moveToNext fails, and use closes the cursor
     * afterwards.
     */
    private fun names(type: String) = user.query("SELECT name FROM sqlite_master WHERE type = '$type'", ColumnType.STRING)
        .use { generateSequence { if (it.moveToNext()) it.getString(0) else null }.toSet() }

    @Test
    fun theSchemaIsCreated() {
        // The index name joins the table and its columns with underscores and adds _idx, and the
        // sort order goes on each column: t, DESC, a, b gives t_a_b_idx on (a DESC,b DESC).
        assertEquals(
            "CREATE INDEX IF NOT EXISTS t_a_b_idx ON t(a DESC,b DESC)",
            IndexSqlBuilder.createIndexSql("t", QueryBuilder.SortOrder.DESC, "a", "b")
        )
        // containsAll lets the schema hold further tables without failing; only these must exist.
        assertTrue(names("table").containsAll(listOf(
            "project", "furniture_configuration", "furniture_configuration_shade", "furniture_configuration_accessory",
            "accessory_location", "accessory_zone", "local_tag", "local_tag_link", "user_capture", "whitepage_capture",
            "whitepage_capture_mask", "bookmarks", "cart"
        )))
        assertTrue(names("index").containsAll(listOf("local_tag_link_taggable_type_taggable_id_idx", "accessory_zone_object_type_object_id_idx")))
        // Triggers are compared with assertEquals, so project_delete_cleanup must be the only one.
        assertEquals(setOf("project_delete_cleanup"), names("trigger"))

        // One document row with its id, types and two false flags, which the cache accepts once.
        val document = ColumnValues().apply {
            put("internal_id", 5L)
            put("internal_type", "photo")
            put("fileable_type", "furniture")
            put("downloaded", false)
            put("ignored", false)
        }
        cache.insert("documents", document)
        // The same values inserted a second time must break a constraint; the first insert shows
        // that the row itself is valid.
        assertThrows(SQLiteConstraintException::class.java) { cache.insert("documents", document) }
    }

    @Test
    fun rowsAreWrittenReadAndDeletedWithForeignKeys() {
        val project = ColumnValues().apply {
            put("name", "Living room")
            put("is_visible", true)
            put("is_hidden_main_project", false)
        }
        // Two identical project rows give two new ids, used below as ids[0] and ids[1].
        val ids = user.insertAll(mutableListOf(TableValues("project", listOf(project, project))))
        val configuration = ColumnValues().apply {
            put("project_id", ids[0])
            put("is_room", false)
            put("configurable", true)
            put("in_app_config", false)
        }
        // The configuration points at the first project, so deleting that project must reach it.
        user.insert("furniture_configuration", configuration)
        // Only the row whose _id is ids[1] gets the name Kitchen, so updateAll reports one changed
        // row.
        assertEquals(1, user.updateAll(
            mutableListOf(TableValues("project", listOf(ColumnValues().apply { put("name", "Kitchen") }))),
            QueryBuilder.whereClause("project", "_id", ids[1])
        ))
        val query = QueryBuilder.create(50)
        query.select("project", false, "_id", "name")
        query.from("project")
        query.whereIn("project", "_id", ids)
        // Expects ids[0] with its original name and ids[1] with the updated one, in that order.
        assertEquals(listOf(ids[0] to "Living room", ids[1] to "Kitchen"), user.query(query.toString(), ColumnType.LONG, ColumnType.STRING)
            .use { generateSequence { if (it.moveToNext()) it.getLong(0) to it.getString(1) else null }.toList() })

        assertEquals(1, user.delete("project", QueryBuilder.whereClause("project", "_id", ids[0])))
        // After its project is deleted, no furniture_configuration row may still reference ids[0].
        val left = user.query("SELECT COUNT(*) FROM furniture_configuration WHERE project_id = ${ids[0]}", ColumnType.LONG).use { it.moveToNext(); it.getLong(0) }
        assertEquals(0L, left)
    }

    @Test
    fun anUpgradeFromBefore119MovesTheLegacyCacheOverTheCurrentOne() {
        val current = SdkFileImpl.cacheFile(context)
        val legacy = SdkFileImpl.legacyCacheFile(context)!!
        // Clears the private static instance so that init below opens the cache again instead of
        // reusing the one from an earlier test.
        DatabaseImplCache::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        current.delete()
        // Both the current cache and the legacy cache are created as SQLite files with
        // user_version 118, below the 119 the test is about.
        SQLiteDatabase.openOrCreateDatabase(current, null).apply { version = 118; close() }
        legacy.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(legacy, null).apply { version = 118; close() }

        // With a legacy file present, init must remove it from its old place and leave a cache at
        // the current path.
        DatabaseImplCache.init(context)
        assertFalse(legacy.exists())
        assertTrue(current.exists())
    }

    @Test
    fun whenTheLegacyCacheCantBeMovedTheCatalogueIsLoadedOnceTheCacheIsOpen() {
        // Points the content server at the test catalogue, so the cache can load catalogues once
        // it is open.
        Preferences.instance.setString(context, "CONTENT_SERVER_URL", Catalogue.server.url)
        val current = SdkFileImpl.cacheFile(context)
        DatabaseImplCache::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        current.delete()
        SQLiteDatabase.openOrCreateDatabase(current, null).apply { version = 118; close() }
        // a folder in the legacy cache's place: not a file to move
        SdkFileImpl.legacyCacheFile(context)!!.mkdirs()

        // The legacy path is a folder here, yet init must still open the cache and load the
        // catalogue.
        DatabaseImplCache.init(context)
        // The test catalogue supplies two catalogs, so a count of 2 shows that the load ran.
        assertEquals(2L, DatabaseProvider.database().query("SELECT COUNT(*) FROM catalogs", ColumnType.LONG).use { it.moveToNext(); it.getLong(0) })
    }
}
