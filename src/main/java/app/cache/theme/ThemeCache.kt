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

    override fun dropTables(dropTable: Boolean) {
        val db = database()
        if (dropTable) {
            db.execSQL("DROP TABLE IF EXISTS " + "themes")
        } else {
            db.delete("themes", null)
        }
        // TempThemeTagLinks is created in create(), so it is dropped or cleared here too.
        val db2 = database()
        if (dropTable) {
            db2.execSQL("DROP TABLE IF EXISTS " + "TempThemeTagLinks")
        } else {
            db2.delete("TempThemeTagLinks", null)
        }
    }

    override fun create() {
        val db = database()
        db.execSQL(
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
        // These indexes serve the dressing_id and is_default filters in searchThemes.
        db.execSQL("CREATE INDEX themes_dressing_id_idx ON themes(dressing_id ASC)")
        db.execSQL("CREATE INDEX themes_is_default_idx ON themes(is_default ASC)")
        val db2 = database()
        db2.execSQL(
            "CREATE TABLE TempThemeTagLinks ("
                + "_id INTEGER PRIMARY KEY,"
                + "theme_id INTEGER,"
                + "category INTEGER "
                + ")"
        )
        // Serves the correlation on theme_id in the EXISTS subquery of searchThemes.
        db2.execSQL("CREATE INDEX TempThemeTagLinks_theme_id_idx ON TempThemeTagLinks(theme_id ASC)")
    }

    /**
     * Each API item becomes exactly one themes row.
     */
    override fun add(call: ApiCall, content: Flowable<APIContent>): Flowable<TableValues> =
        content.map(ThemeRowMapper)

    override fun deleteUnusedThemes() {
        val unusedQuery = QueryBuilder.create(200)
        unusedQuery.select("themes", true, "_id")
        unusedQuery.from("themes")
        // Rows kept are those where the left join found no furniture with the same dressing_id.
        unusedQuery.leftJoin(QueryBuilder.Join("furnitures", "dressing_id", "themes", "dressing_id"))
        unusedQuery.whereEquals("furnitures", "_id", null as Long?)
        DeleteHelper.deleteIn(database(), "themes", unusedQuery)
    }

    override fun searchThemes(
        themeId: Optional<Long>,
        dressingId: Long,
        o: ShadeSearchOutput,
        onlyDefault: Boolean,
        request: ThemeRequestType,
        order: SortingOrder
    ): ResultCursor {
        val hasTags = o.hasTags()
        if (hasTags) {
            //delete temp table
            database().delete("TempThemeTagLinks", null)

            //fill tags query
            var tagQuery: QueryBuilder? = null
            val size = o.tags().size
            for (categoryId in 0 until size) {
                val tags = o.tags()[categoryId]
                val q = QueryBuilder.create(60)
                q.select("theme_links", true, "theme_id")
                // The category index is stored with each theme_id, so the HAVING step can count
                // categories per theme rather than matching tags.
                q.selectValue(categoryId, false)
                q.from("tag_links")

                val tagQ = QueryBuilder.Join("theme_links", "shade_id", "tag_links", "taggable_id")
                tagQ.addCondition("tag_links", "taggable_type", TaggableType.SHADES.dbValue)
                q.join(tagQ)
                q.whereIn("tag_links", "tag_id", tags)

                if (tagQuery == null) {
                    tagQuery = q
                } else {
                    // The per-category selects are chained with UNION, so one insert fills the
                    // temp table for every category.
                    tagQuery.union(q)
                }
            }
            // Stays null when there are zero categories, and then nothing is inserted.
            if (tagQuery != null) {
                //execute query
                val db = database()
                val theQuery = QueryBuilder.create(1000)
                theQuery.insertInto("TempThemeTagLinks", tagQuery, "theme_id", "category")
                db.execSQL(theQuery.toString())
            }
        }

        //fill main query
        val q = QueryBuilder.create(600)
        when (request) {
            ThemeRequestType.CLASSIC -> {
                q.select("themes", true)
            }
            ThemeRequestType.IDS_ONLY -> {
                q.select("themes", true, "_id")
            }
            ThemeRequestType.FOR_COUNT -> {
                q.selectCount("themes", "_id", true)
            }
            else -> throw IllegalArgumentException("Unsupported theme request type : " + request)
        }
        q.from("themes")
        if (hasTags) {
            // a theme is kept only if it matches at least one tag of every category
            val subQuery = QueryBuilder.create(80)
            subQuery.select("TempThemeTagLinks", true, "category")
            subQuery.from("TempThemeTagLinks")
            subQuery.whereColumnsEqual("TempThemeTagLinks", "theme_id", "themes", "_id")
            subQuery.groupBy("TempThemeTagLinks", "theme_id")
            // The threshold is the number of tag categories. For example, with two categories, a
            // theme whose shades match tags only in category 0 has one category row and is
            // dropped.
            subQuery.having(QueryBuilder.Comparison.MORE_OR_EQUAL, o.tags().size)
            q.whereExists(subQuery)
        }
        if (o.hasText()) {
            // Text can match a shade name, a shade reference or the theme name, so the shades are
            // reached through theme_links.
            val subJoinQ = QueryBuilder.Join("theme_links", "theme_id", "themes", "_id")
            q.join(subJoinQ)
            val subJoinQ2 = QueryBuilder.Join("shades", "_id", "theme_links", "shade_id")
            q.join(subJoinQ2)
            val subQuery = QueryBuilder.SearchClause.create()
            subQuery.add("shades", "name", o.text())
            subQuery.add("shades", "reference", o.text())
            subQuery.add("themes", "name", o.text())
            q.whereMatches(subQuery)
        }
        if (themeId.isPresent) {
            q.whereEquals("themes", "_id", themeId.get())
        }
        q.whereEquals("themes", "dressing_id", dressingId)
        if (onlyDefault) {
            q.whereEquals("themes", "is_default", true)
        }

        when (order) {
            SortingOrder.POSITION -> q.orderBy("themes", "position", SortOrder.ASC)
            SortingOrder.PRICE_ASC -> q.orderBy("themes", "price", SortOrder.ASC)
            SortingOrder.PRICE_DSC -> q.orderBy("themes", "price", SortOrder.DESC)
            // Family orders have no themes column, so they sort by name ascending, as does any
            // order not listed.
            SortingOrder.NAME_ASC, SortingOrder.FAMILY_ASC, SortingOrder.FAMILY_DSC -> q.orderBy("themes", "name", SortOrder.ASC)
            SortingOrder.NAME_DSC -> q.orderBy("themes", "name", SortOrder.DESC)
            else -> q.orderBy("themes", "name", SortOrder.ASC)
        }

        val typeArray: Array<ColumnType>
        when (request) {
            // The types must follow the column order of the themes table in create(). If a column
            // is added or moved, update both places.
            ThemeRequestType.CLASSIC ->
                typeArray = arrayOf(
                    ColumnType.LONG, ColumnType.STRING, ColumnType.STRING, ColumnType.BIG_DECIMAL,
                    ColumnType.BOOLEAN, ColumnType.LONG, ColumnType.LONG
                )
            // FOR_COUNT yields one count column and IDS_ONLY one _id column, so both read a single
            // LONG.
            ThemeRequestType.IDS_ONLY, ThemeRequestType.FOR_COUNT -> typeArray = arrayOf(ColumnType.LONG)
            else -> throw IllegalArgumentException("Unsupported theme request type : " + request)
        }
        return database().query(q.toString(), *typeArray)
    }
}
