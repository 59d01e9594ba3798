/*
 * Keeps themes in a local SQL cache. create builds the themes table and a scratch
 * TempThemeTagLinks table with their indexes, add turns each API record into a themes row through
 * ThemeRowMapper, and dropTables either drops or empties both tables. searchThemes builds one
 * query over themes, filtered by dressing, optional id, default flag, tag categories and text, and
 * returns a cursor typed to match the selected columns. When tags are given, it first empties and
 * refills TempThemeTagLinks so the main query can read it, so each tag search overwrites the rows
 * the previous one left there. deleteUnusedThemes removes themes whose dressing has no furniture.
 */
package app.cache.theme

import app.ui.factories.CacheManager
import app.cache.utils.RowValues as APIContent
import app.database.query.DeleteHelper
import app.database.query.QueryBuilder
import app.database.query.QueryBuilder.SortOrder
import app.database.query.QueryCursor.ColumnType
import app.database.query.TableValues
import com.talrerel.quadenix.core.tools.Pair as Pair2
import app.wrap.Receiver
import app.database.query.QueryCursor as ResultCursor
import app.wrap.providers.cache.DressingThemeProvider
import app.wrap.providers.cache.DressingThemeProvider.ThemeRequestType
import com.google.common.base.Optional
import com.talrerel.quadenix.core.model.enums.SortingOrder
import com.talrerel.quadenix.core.model.interfaces.Taggable.TaggableType
import com.talrerel.quadenix.core.model.objects.runtime.api.ApiCall
import com.talrerel.quadenix.core.model.objects.runtime.search.shades.ShadeSearch.ShadeSearchOutput
import io.reactivex.Flowable

internal class ThemeCache(
    cacheManager: CacheManager,
    dataLayerType: Receiver.DataLayerType?
) : BaseCache(cacheManager, dataLayerType), DressingThemeProvider {

    override fun tableName(): String = "themes"

    override fun linkedTables(): List<Pair2<String, String>> = listOf()

    /**
     * With dropTable true both tables are dropped; otherwise delete is called with no condition on
     * each table, which leaves the schema in place for reuse.
     */
    override fun dropTables(dropTable: Boolean) {
        if (dropTable) {
            database().execSQL("DROP TABLE IF EXISTS " + "themes")
        } else {
            database().delete("themes", null)
        }
        if (dropTable) {
            database().execSQL("DROP TABLE IF EXISTS " + "TempThemeTagLinks")
        } else {
            database().delete("TempThemeTagLinks", null)
        }
    }

    /**
     * The column order here is the order the CLASSIC type array in searchThemes relies on, one
     * ColumnType per column, so adding or moving a column means updating that array too.
     */
    override fun create() {
        database().execSQL(
            "CREATE TABLE themes ("
                + "_id INTEGER PRIMARY KEY,"
                + "name VARCHAR,"
                + "reference TEXT,"
                + "price INTEGER,"
                + "is_default INTEGER,"
                + "dressing_id INTEGER,"
                + "position INTEGER "
                + ")"
        )
        // These two indexes back the dressing_id filter and the is_default filter in searchThemes.
        database().execSQL("CREATE INDEX themes_dressing_id_idx ON themes(dressing_id ASC)")
        database().execSQL("CREATE INDEX themes_is_default_idx ON themes(is_default ASC)")
        database().execSQL(
            "CREATE TABLE TempThemeTagLinks ("
                + "_id INTEGER PRIMARY KEY,"
                + "theme_id INTEGER,"
                + "category INTEGER "
                + ")"
        )
        // Indexing theme_id supports the correlated EXISTS subquery in searchThemes, which matches
        // TempThemeTagLinks.theme_id against themes._id.
        database().execSQL("CREATE INDEX TempThemeTagLinks_theme_id_idx ON TempThemeTagLinks(theme_id ASC)")
    }

    /**
     * Mapping is lazy: each emitted API record becomes a TableValues holding a single themes row.
     */
    override fun add(call: ApiCall, content: Flowable<APIContent>): Flowable<TableValues> =
        content.map(ThemeRowMapper)

    override fun deleteUnusedThemes() {
        val unusedQuery = QueryBuilder.create(200)
        unusedQuery.select("themes", true, "_id")
        unusedQuery.from("themes")
        // Rows kept are those where the left join found no furniture with the same dressing_id.
        unusedQuery.leftJoin(QueryBuilder.Join("furnitures", "dressing_id", "themes", "dressing_id"))
        // The typed null selects the Long overload; after the left join, a theme with no furniture
        // for its dressing has a null furnitures._id.
        unusedQuery.whereEquals("furnitures", "_id", null as Long?)
        // The id query is handed to DeleteHelper, which deletes the themes rows it selects.
        DeleteHelper.deleteIn(database(), "themes", unusedQuery)
    }

    override fun searchThemes(
        themeId: Optional<Long>,
        dressingId: Long,
        search: ShadeSearchOutput,
        onlyDefault: Boolean,
        request: ThemeRequestType,
        order: SortingOrder
    ): ResultCursor {
        // hasTags is read once and used twice: to fill the scratch table, and later to add the
        // EXISTS filter that reads it.
        val hasTags = search.hasTags()
        if (hasTags) {
            //delete temp table
            database().delete("TempThemeTagLinks", null)

            //fill tags query
            var tagQuery: QueryBuilder? = null
            val size = search.tags().size
            // The loop index doubles as the stored category number. For example, tags [[1,2],[5]]
            // yields (theme, 0) for each theme whose shade has tag 1 or 2, and (theme, 1) for each
            // theme whose shade has tag 5.
            for (categoryId in 0 until size) {
                val tags = search.tags()[categoryId]
                val categoryQuery = QueryBuilder.create(60)
                categoryQuery.select("theme_links", true, "theme_id")
                categoryQuery.selectValue(categoryId, false)
                categoryQuery.from("tag_links")

                val tagJoin = QueryBuilder.Join("theme_links", "shade_id", "tag_links", "taggable_id")
                // Only tag links on shades count, so a theme matches a tag through the shades
                // linked to it in theme_links.
                tagJoin.addCondition("tag_links", "taggable_type", TaggableType.SHADES.dbValue)
                categoryQuery.join(tagJoin)
                categoryQuery.whereIn("tag_links", "tag_id", tags)

                // The first category query becomes the root and each later one is unioned onto it,
                // so a single INSERT ... SELECT fills the table.
                if (tagQuery == null) {
                    tagQuery = categoryQuery
                } else {
                    tagQuery.union(categoryQuery)
                }
            }
            // If tags() is empty, nothing is inserted and the table stays empty, so the EXISTS
            // filter below matches no theme.
            if (tagQuery != null) {
                //execute query
                val insert = QueryBuilder.create(1000)
                insert.insertInto("TempThemeTagLinks", tagQuery, "theme_id", "category")
                database().execSQL(insert.toString())
            }
        }

        //fill main query
        val query = QueryBuilder.create(600)
        // The select shape chosen here must stay in step with the typeArray chosen for the same
        // request further down.
        when (request) {
            ThemeRequestType.CLASSIC -> {
                query.select("themes", true)
            }
            ThemeRequestType.IDS_ONLY -> {
                query.select("themes", true, "_id")
            }
            ThemeRequestType.FOR_COUNT -> {
                // FOR_COUNT yields a single count column, which is read back as one LONG.
                query.selectCount("themes", "_id", true)
            }
            else -> throw IllegalArgumentException("Unsupported theme request type : " + request)
        }
        query.from("themes")
        if (hasTags) {
            // a theme is kept only if it matches at least one tag of every category
            val subQuery = QueryBuilder.create(80)
            subQuery.select("TempThemeTagLinks", true, "category")
            subQuery.from("TempThemeTagLinks")
            subQuery.whereColumnsEqual("TempThemeTagLinks", "theme_id", "themes", "_id")
            subQuery.groupBy("TempThemeTagLinks", "theme_id")
            // The theme's row count in TempThemeTagLinks is compared with the number of
            // categories: with two categories, a theme with rows for categories 0 and 1 passes,
            // while one with a single category 0 row fails.
            subQuery.having(QueryBuilder.Comparison.MORE_OR_EQUAL, search.tags().size)
            query.whereExists(subQuery)
        }
        // The joins give one row per linked shade, so a theme can match on its own name or on any
        // of its shades' name or reference.
        if (search.hasText()) {
            val themeLinksJoin = QueryBuilder.Join("theme_links", "theme_id", "themes", "_id")
            query.join(themeLinksJoin)
            val shadesJoin = QueryBuilder.Join("shades", "_id", "theme_links", "shade_id")
            query.join(shadesJoin)
            val textClause = QueryBuilder.SearchClause.create()
            textClause.add("shades", "name", search.text())
            textClause.add("shades", "reference", search.text())
            textClause.add("themes", "name", search.text())
            query.whereMatches(textClause)
        }
        if (themeId.isPresent) {
            query.whereEquals("themes", "_id", themeId.get())
        }
        // The dressing filter is applied on every call, unlike the optional id, tag, text and
        // default filters.
        query.whereEquals("themes", "dressing_id", dressingId)
        if (onlyDefault) {
            query.whereEquals("themes", "is_default", true)
        }

        // FAMILY_ASC, FAMILY_DSC and any unlisted order all fall back to name ascending.
        when (order) {
            SortingOrder.POSITION -> query.orderBy("themes", "position", SortOrder.ASC)
            SortingOrder.PRICE_ASC -> query.orderBy("themes", "price", SortOrder.ASC)
            SortingOrder.PRICE_DSC -> query.orderBy("themes", "price", SortOrder.DESC)
            SortingOrder.NAME_ASC, SortingOrder.FAMILY_ASC, SortingOrder.FAMILY_DSC -> query.orderBy("themes", "name", SortOrder.ASC)
            SortingOrder.NAME_DSC -> query.orderBy("themes", "name", SortOrder.DESC)
            else -> query.orderBy("themes", "name", SortOrder.ASC)
        }

        // For CLASSIC, price is read as BIG_DECIMAL and is_default as BOOLEAN, even though both
        // are stored as INTEGER columns.
        val typeArray: Array<ColumnType>
        when (request) {
            ThemeRequestType.CLASSIC ->
                typeArray = arrayOf(
                    ColumnType.LONG, ColumnType.STRING, ColumnType.STRING, ColumnType.BIG_DECIMAL,
                    ColumnType.BOOLEAN, ColumnType.LONG, ColumnType.LONG
                )
            ThemeRequestType.IDS_ONLY, ThemeRequestType.FOR_COUNT -> typeArray = arrayOf(ColumnType.LONG)
            else -> throw IllegalArgumentException("Unsupported theme request type : " + request)
        }
        // The array is spread as varargs, giving one type per result column in column order.
        return database().query(query.toString(), *typeArray)
    }
}
