/*
 * Reads a dressing's zones, shades, themes and tags from the cache database. fillTargets passes
 * ModifiableUtils.fill the zone queries and column extractors, along with the overrides cache this
 * instance keeps between calls. shadesOfDressing builds one SQL query from the search's tag groups
 * and text, then attaches categories rebuilt from shade_categories. dressingThemes joins those
 * shades to the themes the theme cache finds. Every id list enters SQL as placeholders made by
 * marks, with the values passed in placeholder order.
 */
package com.talrerel.quadenix.core.datalayer.cached

import app.core.database.DatabaseProvider
import app.database.query.QueryCursor
import app.database.query.QueryCursor.ColumnType
import app.datalayer.utils.ModifiableUtils
import app.ui.factories.CacheManager
import app.wrap.providers.cache.DressingThemeProvider.ThemeRequestType
import com.google.common.base.Optional
import com.google.common.cache.CacheBuilder
import com.talrerel.quadenix.core.model.enums.SortingOrder
import com.talrerel.quadenix.core.model.interfaces.Modifiable
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.runtime.search.shades.ShadeSearch.ShadeSearchOutput
import com.talrerel.quadenix.core.model.objects.server.Catalog
import com.talrerel.quadenix.core.model.objects.server.ServerTag
import com.talrerel.quadenix.core.model.objects.server.Shade
import com.talrerel.quadenix.core.model.objects.server.ShadeCategory
import com.talrerel.quadenix.core.model.objects.server.Theme
import com.talrerel.quadenix.core.model.objects.server.Zone
import io.reactivex.Flowable

/**
 * The dressings of the catalogue, read from the cache database: the zones of the furniture, the
 * shades and themes a dressing offers, and the tags of its shades.
 */
class DressingData {
    /** The overridability of each dressing's zones, by dressing and zone id. */
    private val overrides = CacheBuilder.newBuilder().maximumSize(64).build<Long, MutableMap<Long, Long>>()

    /** Reads the zones of the configuration's furniture and accessories that are not read yet. */
    fun fillTargets(configuration: Configuration) =
        fillTargets(configuration.catalog(), listOfNotNull<Modifiable>(configuration.furniture()) + configuration.accessories().values())

    /** Reads the zones of the furniture or accessories of the catalogue that are not read yet. */
    fun fillTargets(catalog: Catalog?, modifiables: List<Modifiable>) {
        // Only the inputs are set here; matching zones to the modifiables is left to
        // ModifiableUtils.fill. The overrides cache holds at most 64 dressings before Guava evicts
        // entries.
        ModifiableUtils.fill(ModifiableUtils.ModifiableInput().apply {
            this.catalog = catalog
            type = Modifiable.ModifiableType.SHADES
            this.modifiables = modifiables
            overrideCache = overrides
            // Rows of the data query carry dressing_id at column 1 and fileable_id at column 2,
            // and these two extractors read them.
            containerId = app.helpers.functions.Function { it.getLong(1) }
            modifiableKeyExtractor = app.helpers.functions.Function { it.getLong(2) }
            overridesQuery = app.helpers.functions.Function { dressings ->
                query("SELECT dressing_id, _id, overridable FROM zones WHERE dressing_id IN (${marks(dressings)})", dressings, ColumnType.LONG, ColumnType.LONG, ColumnType.LONG)
            }
            // Arguments follow the placeholders in order: the link type, then the fileable ids,
            // then the dressing ids.
            dataQuery = app.helpers.functions.TriFunction { linkType, fileables, dressings ->
                DatabaseProvider.database().queryWithArgs(
                    "SELECT _id, dressing_id, fileable_id, name, overridable, is_removable, auto_apply_everywhere, position, material_ids, surface, rotation_increment " +
                        "FROM zones WHERE fileable_type = ? AND fileable_id IN (${marks(fileables)}) AND dressing_id IN (${marks(dressings)}) ORDER BY dressing_id, position, _id",
                    arrayOf(linkType) + (fileables + dressings).map(Long::toString), *ZONE_COLUMNS
                )
            }
            targetExtractor = app.helpers.functions.BiFunction { row, _ -> zoneOf(row) }
        })
    }

    /** The shades the dressing's themes hold that the search finds, by name, with their categories. */
    fun shadesOfDressing(dressingId: Long, search: ShadeSearchOutput): List<Shade> {
        // The dressing id is the first argument. Tag ids and then the two text patterns are
        // appended in the same order as their placeholders enter the conditions.
        val args = arrayListOf(dressingId.toString())
        var conditions = ""
        // Each tag group adds its own subquery, so a shade needs at least one tag from every
        // group. With groups {1, 2} and {3}, a shade tagged 2 and 3 is kept, but one tagged only 1
        // is not. An empty group gives IN (NULL), which keeps no shade.
        search.tags().forEach { group ->
            conditions += " AND shades._id IN (SELECT taggable_id FROM tag_links WHERE taggable_type = 'shades' AND tag_id IN (${marks(group)}))"
            args.addAll(group.map(Long::toString))
        }
        if (search.hasText()) {
            // The text may appear anywhere in the name or the reference.
            conditions += " AND (shades.name LIKE ? OR shades.reference LIKE ?)"
            args.addAll(listOf("%${search.text()}%", "%${search.text()}%"))
        }
        val categories = shadeCategories()
        // DISTINCT keeps a shade once even when several of the dressing's themes link it. Each
        // shade's position is its index in name order, starting at 0.
        return DatabaseProvider.database().queryWithArgs(
            "SELECT DISTINCT shades._id, shades.reference, shades.name FROM shades JOIN theme_links ON theme_links.shade_id = shades._id " +
                "JOIN themes ON themes._id = theme_links.theme_id WHERE themes.dressing_id = ?$conditions ORDER BY shades.name, shades._id",
            args.toTypedArray(), ColumnType.LONG, ColumnType.STRING, ColumnType.STRING
        ).use { row ->
            generateSequence { if (row.moveToNext()) row.getLong(0) to (row.getString(1) to row.getString(2)) else null }.toList()
        }.mapIndexed { position, (id, texts) ->
            Shade(id, texts.first ?: "", texts.second ?: "", null, null, null, null, null, position.toLong(), categories[id] ?: emptyList(), null)
        }
    }

    /** The themes of the configuration's dressing that the search finds, by position, with their shades. */
    fun dressingThemes(configuration: Configuration, search: ShadeSearchOutput): Flowable<Theme> = Flowable.defer {
        // A configuration without furniture, or whose furniture has no dressing id, has no themes.
        val dressingId = configuration.furniture()?.dressingId?.orNull() ?: return@defer Flowable.empty<Theme>()
        // Every shade of the dressing is read with an empty search, so a found theme lists all its
        // shades even when the search narrows the themes. A linked shade id missing from this map
        // is dropped.
        val shades = shadesOfDressing(dressingId, ShadeSearchOutput.empty()).associateBy { it.id() }
        val links = query(
            "SELECT theme_links.theme_id, theme_links.shade_id FROM theme_links JOIN themes ON themes._id = theme_links.theme_id " +
                "WHERE themes.dressing_id = ? ORDER BY theme_links._id", listOf(dressingId), ColumnType.LONG, ColumnType.LONG
        ).use { row ->
            generateSequence { if (row.moveToNext()) row.getLong(0) to row.getLong(1) else null }.toList()
        }.groupBy({ it.first }, { it.second })
        // The theme cache applies the search. Its rows give the id, two texts and a decimal at
        // columns 0 to 3.
        val themes = themeCache().searchThemes(Optional.absent(), dressingId, search, false, ThemeRequestType.CLASSIC, SortingOrder.POSITION).use { row ->
            generateSequence {
                if (!row.moveToNext()) null
                else Theme(row.getLong(0), row.getString(1) ?: "", row.getString(2), null,
                    (links[row.getLong(0)] ?: emptyList()).mapNotNull(shades::get), row.getBigDecimal(3))
            }.toList()
        }
        Flowable.fromIterable(themes)
    }

    /** How many themes of the dressing the search finds. */
    fun themeCount(dressingId: Long, search: ShadeSearchOutput): Long =
        themeCache().searchThemes(Optional.absent(), dressingId, search, false, ThemeRequestType.FOR_COUNT, SortingOrder.POSITION).use {
            // The FOR_COUNT request puts the count in the first column of the first row; no row
            // counts as 0.
            if (it.moveToNext()) it.getLong(0) else 0L
        }

    /** The ids of the tags of these shades. */
    fun tagIdsOfShades(shadeIds: Collection<Long>): Set<Long> =
        query("SELECT DISTINCT tag_id FROM tag_links WHERE taggable_type = 'shades' AND taggable_id IN (${marks(shadeIds)})", shadeIds, ColumnType.LONG).use { row ->
            generateSequence { if (row.moveToNext()) row.getLong(0) else null }.toSet()
        }

    /** The catalogue's tags with these ids. */
    fun tagsWithIds(catalog: Catalog, ids: Set<Long?>): List<ServerTag> {
        // Null ids are dropped. With none left, the IN list is NULL and no tag is found.
        val known = ids.filterNotNull()
        return DatabaseProvider.database().queryWithArgs(
            "SELECT _id, name, category FROM tags WHERE catalog_id = ? AND _id IN (${marks(known)}) ORDER BY _id",
            (listOf(catalog.id()) + known).map(Long::toString).toTypedArray(), ColumnType.LONG, ColumnType.STRING, ColumnType.STRING
        ).use { row ->
            generateSequence { if (row.moveToNext()) ServerTag(row.getLong(0), row.getString(1) ?: "", row.getString(2)) else null }.toList()
        }
    }

    /** The categories of each shade, each category with its parents. */
    private fun shadeCategories(): Map<Long, List<ShadeCategory>> {
        val rows = query("SELECT _id, parent_id, name FROM shade_categories", emptyList(), ColumnType.LONG, ColumnType.LONG, ColumnType.STRING).use { row ->
            generateSequence { if (row.moveToNext()) Triple(row.getLong(0), row.asLongOrZero(1), row.getString(2) ?: "") else null }.associateBy { it.first }
        }
        val built = HashMap<Long, ShadeCategory>()
        // Builds a category with its chain of parents, memoised in built so that a shared parent
        // is one object. With 7 under 5 and 5 a root, category(7) gives 7 whose parent is 5. An id
        // missing from the table gives null, which mapNotNull drops.
        fun category(id: Long): ShadeCategory? = built[id] ?: rows[id]?.let { (_, parent, name) ->
            ShadeCategory(id, name, null, if (parent == 0L) null else category(parent)).also { built[id] = it }
        }
        return query("SELECT shade_id, shade_category_id FROM shade_category_links ORDER BY _id", emptyList(), ColumnType.LONG, ColumnType.LONG).use { row ->
            generateSequence { if (row.moveToNext()) row.getLong(0) to row.getLong(1) else null }.toList()
        }.groupBy({ it.first }, { it.second }).mapValues { (_, ids) -> ids.mapNotNull(::category) }
    }

    /**
     * Columns follow the zone query's SELECT. overridable counts as true only above 0.
     * material_ids is split on commas, and entries that are not numbers are dropped, so "3, 5,x"
     * gives [3, 5].
     */
    private fun zoneOf(row: QueryCursor) = Zone(
        row.getLong(0), row.asLongOrZero(4) > 0, row.getBoolean(5), row.getString(3) ?: "", null, row.getBoolean(6), row.asLongOrZero(7).toInt(),
        (row.getString(8) ?: "").split(',').mapNotNull { it.trim().toLongOrNull() }, row.getBigDecimal(9), row.getBigDecimal(10)?.toFloat()
    )

    /**
     * Makes a new CacheManager on every call.
     */
    private fun themeCache() = CacheManager(DatabaseProvider.database()).themes

    private fun query(sql: String, args: Collection<Long>, vararg types: ColumnType) =
        DatabaseProvider.database().queryWithArgs(sql, args.map(Long::toString).toTypedArray(), *types)

    /**
     * Gives one placeholder per value, "?, ?, ?" for three. An empty collection gives NULL, so IN
     * (NULL) matches no row.
     */
    private fun marks(values: Collection<*>) = values.joinToString(", ") { "?" }.ifEmpty { "NULL" }

    private companion object {
        /**
         * The types of the zone query's eleven columns, in SELECT order, which zoneOf's indexes
         * rely on.
         */
        val ZONE_COLUMNS = arrayOf(
            ColumnType.LONG, ColumnType.LONG, ColumnType.LONG, ColumnType.STRING, ColumnType.LONG, ColumnType.BOOLEAN, ColumnType.BOOLEAN,
            ColumnType.LONG, ColumnType.STRING, ColumnType.BIG_DECIMAL, ColumnType.BIG_DECIMAL
        )
    }
}
