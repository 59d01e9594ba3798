/*
 * Caches accessory records in a local SQL database and answers accessory queries from it. Incoming
 * content items are mapped one by one into "accessories" rows by AccessoryMapper and handed on as
 * insert lists. create builds the "accessories" table and its "accessories_cc_search" companion,
 * prepareSearch fills the companion, and emptyInternal clears or drops both. The query methods
 * build SQL with SQLBuilder and share joinNewSystem, which joins "assembly_link",
 * "assembly_locations" and, when a config choice is given, the search table.
 * deleteUnusedAccessories removes orphaned links, configurations and accessories in an order where
 * each step relies on the previous deletions.
 */
package app.cache.accessories

import com.google.android.gms.internal.measurement.AppHelpers
import com.google.common.base.Optional
import app.cache.theme.BaseCache as _BaseCache
import app.ui.factories.CacheManager
import app.database.schema.tables.AccessoryTable
import app.cache.utils.RowValues as APIContent
import app.database.query.ColumnValues
import app.database.query.DeleteHelper as DBCleaner
import app.database.query.TableValues as DBInsertList
import app.database.query.QueryCursor
import app.database.query.QueryBuilder as SQLBuilder
import com.talrerel.quadenix.core.datalayer.DataLayer
import app.database.query.QueryCursor as DataResult
import com.talrerel.quadenix.core.datalayer.providers.cache.AccessoryProvider
import com.talrerel.quadenix.core.model.enums.SortingOrder
import com.talrerel.quadenix.core.model.enums.shades.ShadeOpacityStyle
import com.talrerel.quadenix.core.model.enums.shades.ShadeRotationStyle
import com.talrerel.quadenix.core.model.enums.typing.AccessoryClassifier
import com.talrerel.quadenix.core.model.interfaces.parts.PartInstance
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.runtime.api.ApiCall
import com.talrerel.quadenix.core.tools.Pair
import com.talrerel.quadenix.core.utils.pretty
import io.reactivex.Flowable
import io.reactivex.functions.Function

class AccessoryCache(cacheManager: CacheManager, dataLayer: DataLayer.DataLayerType?) : _BaseCache(cacheManager, dataLayer), AccessoryProvider {

    /**
     * Turns one content object into a single-row insert list for "accessories", using the same
     * column names that create defines.
     */
    object AccessoryMapper : Function<APIContent, DBInsertList> {

        override fun apply(objectJson: APIContent): DBInsertList {
            val row = ColumnValues()
            val rows = ArrayList<ColumnValues>()

            // Some fields are read through the localized view and others straight from the raw
            // object, so a field moved from one source to the other may change which value is
            // stored.
            val localized: _BaseCache.LocalizedResult = _BaseCache.localizedValues(objectJson)

            row.put("", objectJson.optLong("")!!)
            row.put("name", localized.localizedString("name"))
            row.put("description", localized.localizedString("description"))

            row.put(
                "categories",
                objectJson.optString("categories")?.split(*charArrayOf())?.joinToString("|", transform = ::pretty)
            )

            row.put("price", localized.getDouble("price"))
            row.put("ecotax", localized.getDouble("ecotax"))
            row.put("catalog_id", objectJson.optLong("catalog_id"))
            row.put("reference", localized.localizedString("reference"))
            row.put("internal_reference", objectJson.optString("internal_reference"))
            row.put("config_choice", localized.localizedString("config_choice")?.split(*charArrayOf())?.joinToString("|", transform = ::pretty))
            row.put("surface", objectJson.getDecimal("surface"))
            // A missing "blackout_support" key falls back to the DEACTIVATED server value before
            // safeFromValue parses it, and the parsed style's serverValue is what gets stored.
            val opacityStyle = ShadeOpacityStyle.safeFromValue(objectJson.getString("blackout_support", ShadeOpacityStyle.DEACTIVATED.serverValue()))
            // Rotation follows the same default-then-parse path as opacity, read from the
            // "shade_rotation" key.
            val rotationStyle = ShadeRotationStyle.safeFromValue(objectJson.getString("shade_rotation", ShadeRotationStyle.DEACTIVATED.serverValue()))
            row.put("opacity_style", opacityStyle.serverValue())
            row.put("rotation_style", rotationStyle.serverValue())
            row.put("incremental_anchor_id", objectJson.getBoolean("incremental_anchor_id"))
            row.put("", localized.getDecimal(""))
            row.put("", localized.getDecimal(""))
            row.put("", localized.getDecimal(""))
            // The source keys are spelled "volumechecker_*" while the columns are
            // "volume_checker_*", so renaming either side alone breaks the mapping.
            row.put("volume_checker_x", objectJson.getDecimal("volumechecker_x"))
            row.put("volume_checker_y", objectJson.getDecimal("volumechecker_y"))
            row.put("volume_checker_z", objectJson.getDecimal("volumechecker_z"))
            row.put("volume_checker_offset_x", objectJson.getDecimal("volumechecker_offset_x"))
            row.put("volume_checker_offset_y", objectJson.getDecimal("volumechecker_offset_y"))
            row.put("volume_checker_offset_z", objectJson.getDecimal("volumechecker_offset_z"))
            row.put("position", objectJson.getLong("position"))
            // Every row from this mapper is stored with is_ecolix_furniture set to false, whatever
            // the content holds.
            row.put("is_ecolix_furniture", false)
            // Surrounding whitespace is trimmed from family; a null family stays null because of
            // the safe call.
            row.put("family", localized.localizedString("family")?.trim())
            row.put("classifier", AccessoryClassifier.toCleanValue(objectJson.optString("classifier")))
            row.put("is_modular", objectJson.getBoolean("is_modular"))

            // Each call produces exactly one row, so one content item yields one insert list.
            rows.add(row)

            return DBInsertList(
                "accessories",
                rows
            )
        }
    }

    override fun add(
        call: ApiCall,
        content: Flowable<APIContent>
    ): Flowable<DBInsertList> {
        // Each emitted content item becomes its own DBInsertList; nothing is batched or filtered
        // here.
        return content.map(AccessoryMapper)
    }

    override fun linkedTables(): List<Pair<String, String>> = listOf()

    /**
     * Both tables get the same treatment in turn: with deleteTable they are dropped, otherwise all
     * their rows are deleted and the schema is kept.
     */
    override fun emptyInternal(deleteTable: Boolean) {
        if (deleteTable) {
            database.execSQL("DROP TABLE IF EXISTS " + "accessories")
        } else {
            database.delete("accessories", null)
        }
        if (deleteTable) {
            database.execSQL("DROP TABLE IF EXISTS " + "accessories_cc_search")
        } else {
            database.delete("accessories_cc_search", null)
        }
    }

    override fun tableName(): String = "accessories"

    override fun create() {
        // The 28 columns defined here, in this order, are the ones the first 28 entries of the
        // column-type array in databaseResultFor must match.
        database.execSQL("CREATE TABLE accessories (_id INTEGER PRIMARY KEY,name VARCHAR,description VARCHAR,categories VARCHAR,price REAL,ecotax REAL,catalog_id INTEGER,reference VARCHAR,internal_reference VARCHAR,surface REAL,opacity_style VARCHAR,rotation_style VARCHAR,incremental_anchor_id VARCHAR,x REAL,y REAL,z REAL,volume_checker_x REAL,volume_checker_y REAL,volume_checker_z REAL,volume_checker_offset_x REAL,volume_checker_offset_y REAL,volume_checker_offset_z REAL,position INTEGER,is_ecolix_furniture BOOLEAN,family TEXT,classifier TEXT,is_modular BOOLEAN,config_choice TEXT )")
        // Each index statement runs right after the table it belongs to, since it cannot be
        // created before that table exists.
        database.execSQL(AccessoryTable.catalogIndex)
        database.execSQL("CREATE TABLE accessories_cc_search (_id INTEGER,config_choice TEXT);")
        database.execSQL(AccessoryTable.configChoiceIndex)
    }

    // Each query left-joins a table, keeps the rows without a match and deletes them.
    fun deleteUnusedAccessories() {
        // Orphaned links and configurations go first, so the accessory step below also sees links
        // that were only kept alive by furniture that is gone.
        var query = SQLBuilder.create(200)
        query.select("assembly_link", true, "")
        query.from("assembly_link")
        query.leftJoin(SQLBuilder.Join("furnitures", "assembly_id", "assembly_link", "assembly_id"))
        query.where("furnitures", "", null as Long?)
        DBCleaner.delete(database, "assembly_link", query)

        query = SQLBuilder.create(200)
        query.select("assembly_configuration", true, "")
        query.from("assembly_configuration")
        query.leftJoin(SQLBuilder.Join("furnitures", "assembly_id", "assembly_configuration", "assembly_id"))
        query.where("furnitures", "", null as Long?)
        DBCleaner.delete(database, "assembly_configuration", query)

        // An accessory is removed only when both left joins find no match, meaning no relationship
        // row and no remaining link refer to it.
        query = SQLBuilder.create(200)
        query.select("accessories", true, "")
        query.from("accessories")
        query.leftJoin(
            SQLBuilder.Join(
                "accessory_relationships",
                "accessory_id",
                "accessories",
                ""
            )
        )
        query.leftJoin(
            SQLBuilder.Join(
                "assembly_link",
                "accessory_id",
                "accessories",
                ""
            )
        )
        query.where("accessory_relationships", "", null as Long?)
        query.where("assembly_link", "", null as Long?)
        DBCleaner.delete(database, "accessories", query)

        // This last pass clears links whose accessory no longer exists, including those whose
        // accessory the previous step just deleted.
        query = SQLBuilder.create(200)
        query.select("assembly_link", true, "")
        query.from("assembly_link")
        query.leftJoin(
            SQLBuilder.Join(
                "accessories",
                "",
                "assembly_link",
                "accessory_id"
            )
        )
        query.where("accessories", "", null as Long?)
        DBCleaner.delete(database, "assembly_link", query)
    }

    /**
     * The search table filled here is the one joinNewSystem joins when a config choice filter is
     * given, so this needs to run after create and after the accessories are stored.
     */
    fun prepareSearch() {
        AppHelpers.fillSearchTable(
            this,
            "accessories",
            "accessories_cc_search",
            "config_choice"
        )
    }

    /**
     * Builds one accessory query in either of two modes and returns its rows with typed columns.
     * With useNewSystem, partLocation and partCompatibility must be non-null or the !! calls
     * throw; without it, both may be null and only add filters when present.
     */
    fun databaseResultFor(
        accessoryId: Long?,
        accessoryRef: String?,
        accessoryConfigChoice: String?,
        target: Configuration,
        partLocation: PartInstance.PartLocation?,
        partCompatibility: PartInstance.PartCompatibility?,
        relationShipId: Long?,
        onlyDefaults: Boolean,
        useNewSystem: Boolean,
        sorting: SortingOrder
    ): DataResult {
        val query = SQLBuilder.create(2000)
        query.select("accessories", true)
        // Both branches add exactly three columns after the accessory columns, matching the LONG,
        // LONG, STRING tail of the type array below.
        if (useNewSystem) {
            query.selectConstant(partLocation!!.parentId, false)
            query.select("assembly_locations", false, "", "internal_id")
        } else {
            query.select("accessory_relationships", false, "parent_id", "", "location_id")
        }
        query.from("accessories")

        if (useNewSystem) {
            joinNewSystem(
                query, PartInstance.from(
                    Optional.absent(),
                    partLocation!!, partCompatibility!!
                ), accessoryConfigChoice
            )
        } else {
            // Old joined query
            val accessoryFilter = SQLBuilder.Join(
                "accessory_relationships",
                "accessory_id",
                "accessories",
                ""
            )
            // The join conditions restrict relationship rows to the target's furniture, then
            // optionally to one relationship, one parent and location, and defaults only.
            accessoryFilter.where(
                "accessory_relationships",
                "furniture_id", target.furniture().id()
            )
            if (relationShipId != null) {
                accessoryFilter.where(
                    "accessory_relationships",
                    "",
                    relationShipId
                )
            }
            if (partLocation != null) {
                accessoryFilter.where(
                    "accessory_relationships",
                    "parent_id",
                    partLocation.parentId
                )
                // The location is matched against the first anchor target's compatibility target
                // rather than a stored location id.
                accessoryFilter.where(
                    "accessory_relationships",
                    "location_id",
                    partLocation.firstTargetAsAnchor().targetForCompatibility()
                )
            }
            if (onlyDefaults) {
                accessoryFilter.where(
                    "accessory_relationships",
                    "is_default",
                    true
                )
            }

            query.join(accessoryFilter)
        }

        // The id and reference filters apply to the accessories table in both modes and combine
        // with each other when both are given.
        if (accessoryId != null) {
            query.where(
                "accessories",
                "",
                accessoryId
            )
        }
        if (accessoryRef != null) {
            query.where(
                "accessories",
                "internal_reference",
                accessoryRef
            )
        }

        // Any sorting value not listed falls back to name ascending, the same order as NAME_ASC.
        when (sorting) {
            SortingOrder.POSITION -> query.orderBy(
                "accessories",
                "position",
                SQLBuilder.SortOrder.ASC
            )
            SortingOrder.NAME_DSC -> query.orderBy(
                "accessories",
                "name",
                SQLBuilder.SortOrder.DESC
            )
            SortingOrder.PRICE_ASC -> query.orderBy(
                "accessories",
                "price",
                SQLBuilder.SortOrder.ASC
            )
            SortingOrder.PRICE_DSC -> query.orderBy(
                "accessories",
                "price",
                SQLBuilder.SortOrder.DESC
            )
            SortingOrder.NAME_ASC -> query.orderBy(
                "accessories",
                "name",
                SQLBuilder.SortOrder.ASC
            )
            else -> query.orderBy(
                "accessories",
                "name",
                SQLBuilder.SortOrder.ASC
            )
        }
        // The column types are positional, so adding a column to create or to either select branch
        // needs a matching entry here at the same index.
        return database.query(
            query.toString(),
            arrayOf(
                QueryCursor.ColumnType.LONG,
                QueryCursor.ColumnType.STRING,
                QueryCursor.ColumnType.STRING,
                QueryCursor.ColumnType.STRING,
                QueryCursor.ColumnType.BIG_DECIMAL,
                QueryCursor.ColumnType.BIG_DECIMAL,
                QueryCursor.ColumnType.LONG,
                QueryCursor.ColumnType.STRING,
                QueryCursor.ColumnType.STRING,
                QueryCursor.ColumnType.BIG_DECIMAL,
                QueryCursor.ColumnType.STRING,
                QueryCursor.ColumnType.STRING,
                QueryCursor.ColumnType.BOOLEAN,
                QueryCursor.ColumnType.BIG_DECIMAL,
                QueryCursor.ColumnType.BIG_DECIMAL,
                QueryCursor.ColumnType.BIG_DECIMAL,
                QueryCursor.ColumnType.BIG_DECIMAL,
                QueryCursor.ColumnType.BIG_DECIMAL,
                QueryCursor.ColumnType.BIG_DECIMAL,
                QueryCursor.ColumnType.BIG_DECIMAL,
                QueryCursor.ColumnType.BIG_DECIMAL,
                QueryCursor.ColumnType.BIG_DECIMAL,
                QueryCursor.ColumnType.LONG,
                QueryCursor.ColumnType.BOOLEAN,
                QueryCursor.ColumnType.STRING,
                QueryCursor.ColumnType.STRING,
                QueryCursor.ColumnType.BOOLEAN,
                QueryCursor.ColumnType.STRING,
                QueryCursor.ColumnType.LONG,
                QueryCursor.ColumnType.LONG,
                QueryCursor.ColumnType.STRING
            )
        )
    }

    /**
     * Selects from accessory_relationships the rows whose selected column appears among that
     * column's values for rows of the given furniture, via a subquery passed to whereIn.
     */
    fun accessoryRelationshipsFor(furnitureId: Long): DataResult {
        val left = SQLBuilder.create(50)
        left.select("accessory_relationships", false, "")
        left.from("accessory_relationships")

        val right = SQLBuilder.create(30)
        right.select("accessory_relationships", false, "")
        right.from("accessory_relationships")
        right.where(
            "accessory_relationships",
            "furniture_id", furnitureId
        )
        left.whereIn(right)
        // An empty type array is passed, so the cursor gets no declared column types from this
        // call.
        return database.query(
            left.toString(),
            arrayOf()
        )
    }

    // The result is a single boolean column built from the limited inner query.
    fun databaseResultFor(accessoryId: Long?, accessoryRef: String?, accessoryConfigChoice: String?, partInstance: PartInstance): DataResult {

        // The inner query reuses joinNewSystem, so only accessories linked at the part instance's
        // target and container are counted.
        val query = SQLBuilder.create(200)

        query.select("assembly_link", true, "")
        query.from("accessories")

        joinNewSystem(query, partInstance, accessoryConfigChoice)

        // Here the id filter checks assembly_link.accessory_id rather than the accessories table,
        // which comes to the same rows because the link is joined on that column.
        if (accessoryId != null) {
            query.where(
                "assembly_link",
                "accessory_id",
                accessoryId
            )
        }

        if (accessoryRef != null) {
            query.where(
                "accessories",
                "internal_reference",
                accessoryRef
            )
        }
        val outer = SQLBuilder.create(300)
        val inner = SQLBuilder.create(300)
        // A limit of 1 with offset 0 lets the existence check stop at the first match.
        inner.selectLimited(query, 1, 0)
        outer.selectExists(inner, "INTEGER")
        return database.query(
            outer.toString(),
            arrayOf(QueryCursor.ColumnType.BOOLEAN)
        )
    }

    /**
     * Adds joins to the given builder in place; the caller must already have set "accessories" as
     * the FROM table, since the joins refer to it.
     */
    fun joinNewSystem(sql: SQLBuilder, partInstance: PartInstance, accessoryConfigChoice: String?) {
        val retrieveLinkUsingLocation = SQLBuilder.Join(
            "assembly_link",
            "accessory_id",
            "accessories",
            ""
        )

        // The link join is narrowed to the compatibility's target id as location and its container
        // id as assembly, so links for other locations or assemblies drop out.
        retrieveLinkUsingLocation.where(
            "assembly_link",
            "location_id",
            partInstance.compatibility().targetId
        )
        retrieveLinkUsingLocation.where(
            "assembly_link",
            "assembly_id",
            partInstance.compatibility().containerId
        )

        sql.join(retrieveLinkUsingLocation)

        // "assembly_locations" is reached through the link's location_id, which is why this join
        // must come after the link join.
        sql.join(
            SQLBuilder.Join(
                "assembly_locations",
                "",
                "assembly_link",
                "location_id"
            )
        )
        // The search table is joined only when a config choice is given, and then only rows whose
        // config_choice equals that value are kept.
        if (accessoryConfigChoice != null) {
            sql.join(SQLBuilder.Join(
                "accessories_cc_search",
                "",
                "accessories",
                ""
            ).apply {
                where("accessories_cc_search", "config_choice", accessoryConfigChoice)
            })
        }
    }
}
