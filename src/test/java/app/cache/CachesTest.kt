/*
 * Exercises the cache layer on the catalogue that Catalogue.start loads before each test. It
 * covers version rows, theme search and accessory and option mapping. It also covers the
 * config-choice and furniture search tables, Batcher and ModifiableUtils.fill with a shared
 * override cache. Results are mostly read back through raw queries on DatabaseProvider.database().
 */
package app.cache

import app.cache.accessories.AccessoryCache
import app.cache.theme.OptionCache
import app.cache.utils.RowValues
import app.core.database.DatabaseProvider
import app.database.query.ColumnValues
import app.database.query.QueryCursor
import app.database.query.QueryCursor.ColumnType
import app.datalayer.utils.Batcher
import app.datalayer.utils.ModifiableUtils
import app.ui.factories.CacheManager
import app.wrap.AppContext
import app.wrap.providers.cache.DressingThemeProvider.ThemeRequestType
import com.google.common.base.Optional
import com.google.common.cache.CacheBuilder
import com.talrerel.quadenix.android.activities.splashscreen.SplashScreenActivity.SplashscreenDownloadMode
import com.talrerel.quadenix.core.model.enums.SortingOrder
import com.talrerel.quadenix.core.model.exceptions.BadVersionException
import com.talrerel.quadenix.core.model.interfaces.Modifiable
import com.talrerel.quadenix.core.model.objects.runtime.api.ApiCall
import com.talrerel.quadenix.core.model.objects.runtime.search.shades.ShadeSearch.ShadeSearchOutput
import com.talrerel.quadenix.core.model.objects.server.BaseTarget
import com.talrerel.quadenix.core.tools.Pair
import io.reactivex.Flowable
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import testsupport.AppTest
import testsupport.Catalogue
import java.util.Locale

class CachesTest : AppTest() {
    private lateinit var caches: CacheManager

    @Before
    fun loadTheCatalogue() {
        // The load runs first; the later raw queries rely on the furniture, themes and search rows
        // it writes.
        Catalogue.start(SplashscreenDownloadMode.REQUIRED)
        caches = CacheManager(DatabaseProvider.database())
    }

    /**
     * Wraps one JSON object as a server row, the input that the mappers and toInsertList take.
     */
    private fun row(json: String) = RowValues(JSONObject(json))

    /**
     * Reads column 0 as a long per row until moveToNext fails; use closes the cursor even if
     * reading throws.
     */
    private fun ids(cursor: QueryCursor) = cursor.use { generateSequence { if (it.moveToNext()) it.getLong(0) else null }.toList() }

    @Test
    fun versionRowIsMappedCheckedMergedAndReadBack() {
        val version = caches.version
        // A row with version 7 is refused; blockingFirst rethrows the checked BadVersionException
        // wrapped in a RuntimeException, hence the check on the cause.
        val refused = assertThrows(RuntimeException::class.java) {
            version.toInsertList(ApiCall("version"), Flowable.just(row("""{"version": 7}"""))).blockingFirst()
        }
        assertTrue(refused.cause is BadVersionException)

        // no version known: one row, flags from the row or their defaults
        val values = version.toInsertList(ApiCall("version"), Flowable.just(row("""{"version": 6, "marker_url": "m.png", "projects": true}""")))
            .blockingFirst().rows.single()
        assertEquals("m.png", values.strings["marker_url"])
        assertEquals(true, values.booleans["display_projects"])
        assertEquals(true, values.booleans["display_cart"])
        assertEquals(false, values.booleans["enable_multimeuble"])

        // a stored version is read back by versionRows, and merges with the server's row
        assertFalse(AppContext.instance().serverVersion().isPresent)
        DatabaseProvider.database().insert("version", ColumnValues().apply {
            put("_id", 1L)
            put("marker_url", "known.png")
            put("enable_multimeuble", true)
        })
        // serverVersion and the features now read the inserted row, so the flag set there turns
        // multimeuble on.
        val known = AppContext.instance().serverVersion()
        assertEquals("known.png", known.get().markerUrl)
        assertTrue(AppContext.features().isMultimeubleEnabled())
        val server = row("""{"marker_url": "other.png", "video_url": "v.mp4", "multimeuble": false}""")
        // Each call takes the server row, the stored version and a getter on it; the server's
        // false and the stored true give true.
        assertTrue(version.asBoolWithDefault(server, known, "multimeuble", false) { it.enableMultimeuble })
        assertFalse(version.asBoolWithDefault(server, known, "display_wip", false) { it.displayWip })
        assertEquals(null, version.asStringOrNull(server, known, "marker_url") { it.markerUrl })
        assertEquals("v.mp4", version.asStringOrNull(server, Optional.absent(), "video_url") { it.videoUrl })
        DatabaseProvider.database().delete("version", null)
    }

    @Test
    fun themesAreSearchedByEveryTagCategoryTextIdAndDefaultsAndUnusedOnesDeleted() {
        val themes = caches.themes
        // Runs one theme search and returns the ids in cursor order; by default no id, no text,
        // all themes, ids only, position order.
        fun search(tags: List<List<Long>>, text: String? = null, id: Long? = null, onlyDefault: Boolean = false,
                   request: ThemeRequestType = ThemeRequestType.IDS_ONLY, order: SortingOrder = SortingOrder.POSITION) =
            ids(themes.searchThemes(Optional.fromNullable(id), 1, ShadeSearchOutput(tags, text), onlyDefault, request, order))

        assertEquals(listOf(11L, 12L), search(emptyList()))
        // Each inner list is one tag category: [[1, 2], [10]] finds only 11, [[3], [10]] only 12,
        // and [[1], [11]] nothing.
        assertEquals(listOf(11L), search(listOf(listOf(1L, 2L), listOf(10L))))
        assertEquals(listOf(12L), search(listOf(listOf(3L), listOf(10L))))
        assertEquals(emptyList<Long>(), search(listOf(listOf(1L), listOf(11L))))
        assertEquals(listOf(12L), search(emptyList(), text = "velvet"))
        // Text matches part of a value: "LIN-0" finds theme 11, and the lowercase "velvet" finds
        // theme 12.
        assertEquals(listOf(11L), search(emptyList(), text = "LIN-0"))
        assertEquals(listOf(12L), search(emptyList(), id = 12))
        assertEquals(listOf(11L), search(emptyList(), onlyDefault = true))
        assertEquals(listOf(12L, 11L), search(emptyList(), order = SortingOrder.PRICE_DSC))
        // FOR_COUNT gives one row holding the number of matching themes, 2, which ids reads as a
        // single long.
        assertEquals(listOf(2L), search(emptyList(), request = ThemeRequestType.FOR_COUNT))
        // CLASSIC returns full rows: column 1 is the name, column 3 the price, and NAME_DSC puts
        // Velvet first.
        themes.searchThemes(Optional.absent(), 1, ShadeSearchOutput(emptyList(), null), false, ThemeRequestType.CLASSIC, SortingOrder.NAME_DSC).use {
            assertTrue(it.moveToNext())
            assertEquals("Velvet", it.getString(1))
            assertEquals(120, it.getBigDecimal(3)!!.toInt())
        }

        // the Walnut theme's dressing has no furniture: the load deleted it
        assertEquals(listOf(11L, 12L, 13L, 14L), ids(DatabaseProvider.database().query("SELECT _id FROM themes ORDER BY _id", ColumnType.LONG)))
    }

    @Test
    fun accessoriesAreMappedTheirTablesRebuiltAndTheirConfigChoicesSplitForSearch() {
        val accessories = caches.accessories
        // Locale.setDefault is global; French is set only around the mapping, so name takes
        // name_fr, and English is back before the asserts.
        Locale.setDefault(Locale.FRENCH)
        val values = AccessoryCache.AccessoryMapper.apply(
            row("""{"": 31, "name": "Cushion", "name_fr": "Coussin", "categories": " decor ", "classifier": " Decor ", "shade_rotation": "unknown", "position": 3}""")
        ).rows.single()
        Locale.setDefault(Locale.ENGLISH)
        // Mapping trims and lowercases categories and classifier, turns an unknown shade_rotation
        // into "deactivated" and keeps position as a long.
        assertEquals("Coussin", values.strings["name"])
        assertEquals("decor", values.strings["categories"])
        assertEquals("decor", values.strings["classifier"])
        assertEquals("deactivated", values.strings["rotation_style"])
        assertEquals(3L, values.longs["position"])

        // Drops and recreates the accessory tables so the only row is the one inserted here.
        accessories.dropTables(true)
        accessories.create()
        DatabaseProvider.database().insert("accessories", ColumnValues().apply {
            put("_id", 31L)
            put("config_choice", "sofa|armchair")
        })
        // prepareSearch splits config_choice at "|" into one row per choice in
        // accessories_cc_search, each keeping accessory id 31.
        accessories.prepareSearch()
        // Ordered by choice, so armchair comes before sofa and no third row may follow.
        DatabaseProvider.database().query("SELECT _id, config_choice FROM accessories_cc_search ORDER BY config_choice", ColumnType.LONG, ColumnType.STRING).use {
            assertTrue(it.moveToNext() && it.getString(1) == "armchair" && it.getLong(0) == 31L)
            assertTrue(it.moveToNext() && it.getString(1) == "sofa")
            assertFalse(it.moveToNext())
        }
    }

    @Test
    fun optionsAreMappedAndFurnitureSearchRowsWritten() {
        // The mapper trims shade_references and stores the whole-number price 45 as the double
        // 45.0.
        val values = OptionCache.OptionRowMapper.apply(
            row("""{"option_item_id": 7, "shade_references": " LIN-01 ", "c_number_1": 2.5, "price": 45, "name": "Headrest"}""")
        ).rows.single()
        assertEquals(7L, values.longs["option_item_id"])
        assertEquals("LIN-01", values.strings["shade_references"])
        assertEquals(2.5, values.doubles["c_number_1"])
        assertEquals(45.0, values.doubles["price"])
        assertEquals("Headrest", values.strings["name"])

        // Only furnitures 101 and 102 have search text containing oslo in the rows the catalogue
        // load wrote.
        DatabaseProvider.database().query("SELECT furniture_id FROM furnitures_search WHERE text LIKE '%oslo%' ORDER BY furniture_id", ColumnType.LONG).use {
            assertEquals(listOf(101L, 102L), generateSequence { if (it.moveToNext()) it.getLong(0) else null }.toList())
        }
    }

    @Test
    fun batcherReadsACursorInBatches() {
        val cursor = DatabaseProvider.database().query("SELECT _id FROM furnitures ORDER BY _id", ColumnType.LONG)
        // With batches of 2, the ten ids come back as one list in cursor order; the test closes
        // the cursor itself.
        assertEquals(listOf(101L, 102L, 103L, 104L, 105L, 201L, 202L, 203L, 204L, 205L), Batcher.create<Long>(2).setDataResult(cursor).setExtractor { it.getLong(0) }.batch())
        cursor.close()
    }

    private class Target(id: Long, overridable: Boolean) : BaseTarget(id, overridable, true)

    /**
     * Fake Modifiable: its LinkedHashMap keeps insertion order for the key check, fileableInfo
     * holds 101 and its container is always 5.
     */
    private class Part : Modifiable {
        val targets = LinkedHashMap<Long, BaseTarget>()
        override val isConstructionDataReady = false
        override val fileableInfo = Pair("furniture", 101L)
        override fun containerId(type: Modifiable.ModifiableType?) = Optional.of(5L)
        @Suppress("UNCHECKED_CAST")
        override fun <T : BaseTarget> targets(type: Modifiable.ModifiableType?) = targets as MutableMap<Long, T>
    }

    @Test
    fun modifiablesGetTheirTargetsWithTheContainerOverridesCached() {
        val database = DatabaseProvider.database()
        val part = Part()
        var optionQueries = 0
        val input = ModifiableUtils.ModifiableInput().apply {
            type = Modifiable.ModifiableType.SHADES
            modifiables = listOf(part)
            // One override cache serves both fill calls below, so the second can reuse container
            // 5's overrides.
            overrideCache = CacheBuilder.newBuilder().build()
            // container 5 overrides target 7 with 2, target 8 with 0
            overridesQuery = app.helpers.functions.Function { optionQueries++; database.query("SELECT 5, 7, 2 UNION SELECT 5, 8, 0", ColumnType.LONG, ColumnType.LONG, ColumnType.LONG) }
            // Rows are target, container and key; target 9, keyed 102 while the part's
            // fileableInfo holds 101, is absent from the part.
            dataQuery = app.helpers.functions.TriFunction { _, _, _ -> database.query("SELECT 7, 5, 101 UNION SELECT 8, 5, 101 UNION SELECT 9, 5, 102", ColumnType.LONG, ColumnType.LONG, ColumnType.LONG) }
            // Every target starts overridable; after fill, target 7 (override 2) stays so and
            // target 8 (override 0) does not.
            targetExtractor = app.helpers.functions.BiFunction { row, _ -> Target(row.getLong(0), true) }
            containerId = app.helpers.functions.Function { it.getLong(1) }
            modifiableKeyExtractor = app.helpers.functions.Function { it.getLong(2) }
        }
        ModifiableUtils.fill(input)
        assertEquals(listOf(7L, 8L), part.targets.keys.toList())
        assertTrue(part.targets[7]!!.overridable())
        assertFalse(part.targets[8]!!.overridable())
        val first = part.targets[7]
        // A second fill rebuilds the targets: overridesQuery ran only once in all, and target 7 is
        // a new object.
        ModifiableUtils.fill(input)
        assertEquals(1, optionQueries)
        assertTrue(first !== part.targets[7])
    }
}
