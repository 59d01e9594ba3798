/*
 * Stores the user's projects in SQLite tables. A project row has furniture configuration rows,
 * which have shade and accessory rows, while tags are shared rows joined to projects through link
 * rows. save writes a whole project in one transaction, inserting or updating by whether the
 * project and each configuration already have an id, and writes those ids back into the objects.
 * projectById rebuilds a project from the same tables, loading furniture through DataLayer and
 * placing saved shades back on zones. userProjects and deleteProjects work on project ids, with
 * child rows tied to their parents by the ON DELETE CASCADE foreign keys declared in onCreate.
 */
package app.storage.cart

import app.database.query.ColumnValues
import app.database.query.QueryBuilder
import app.database.query.QueryCursor.ColumnType
import app.database.query.TableValues
import app.database.accessory.AccessoryLocationQueries
import app.database.accessory.AccessoryZoneQueries
import app.database.schema.queries.FurnitureConfigurationAccessoryQueries
import app.database.schema.queries.FurnitureConfigurationQueries
import app.database.schema.queries.FurnitureConfigurationShadeQueries
import app.database.schema.queries.LocalTagLinkQueries
import app.database.schema.queries.LocalTagQueries
import app.database.schema.queries.ProjectDeleteTrigger
import app.database.schema.queries.UserCaptureQueries
import app.database.schema.queries.WhitepageCaptureMaskQueries
import app.database.schema.queries.WhitepageCaptureQueries
import app.wrap.AppContext
import com.google.common.base.Optional
import com.talrerel.quadenix.core.data.CoreModule
import com.talrerel.quadenix.core.datalayer.DataLayer
import com.talrerel.quadenix.core.model.interfaces.Modifiable
import com.talrerel.quadenix.core.model.interfaces.Taggable
import com.talrerel.quadenix.core.model.interfaces.parts.PartInstance
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.runtime.LocalTag
import com.talrerel.quadenix.core.model.objects.runtime.Project
import com.talrerel.quadenix.core.model.objects.runtime.search.shades.ShadeSearch
import com.talrerel.quadenix.core.model.objects.server.BasePart
import com.talrerel.quadenix.core.model.objects.server.Shade
import com.talrerel.quadenix.core.model.objects.server.Zone

/**
 * The user's projects: their configurations and tags, and the tables of their captures.
 */
class ProjectStorage(
    storageManager: StorageManager,
    dataLayer: DataLayer.DataLayerType?
) : BaseStorage(storageManager, dataLayer) {

    /** A project saved as the configurator's current one is kept apart from the user's projects. */
    class SaveOptions(val hiddenMainProject: Boolean = false)

    /**
     * Runs the statements one by one in list order through execSQL, and a statement that throws
     * stops the ones after it. Child tables declare ON DELETE CASCADE to their parent, so deleting
     * a project row takes its configurations, their shades and accessories, and its captures and
     * masks with it whenever SQLite enforces foreign keys.
     */
    override fun onCreate() {
        listOf(
            "CREATE TABLE project (_id INTEGER PRIMARY KEY, name TEXT, photo TEXT, is_visible BOOLEAN NOT NULL, " +
                "is_hidden_main_project BOOLEAN NOT NULL, modification_date DATETIME DEFAULT CURRENT_TIMESTAMP)",
            "CREATE TABLE furniture_configuration (_id INTEGER PRIMARY KEY, project_id INTEGER NOT NULL, " +
                "furniture_id INTEGER, catalog_id INTEGER, variant_id INTEGER, is_room BOOLEAN NOT NULL, " +
                "configurable BOOLEAN NOT NULL, in_app_config BOOLEAN NOT NULL, " +
                "FOREIGN KEY (project_id) REFERENCES project (_id) ON DELETE CASCADE)",
            FurnitureConfigurationQueries.furnitureIdIndex,
            "CREATE TABLE furniture_configuration_shade (_id INTEGER PRIMARY KEY, configuration_id INTEGER NOT NULL, " +
                "shade_id INTEGER NOT NULL, target_id INTEGER, " +
                "FOREIGN KEY (configuration_id) REFERENCES furniture_configuration (_id) ON DELETE CASCADE)",
            FurnitureConfigurationShadeQueries.configurationIdIndex,
            "CREATE TABLE furniture_configuration_accessory (_id INTEGER PRIMARY KEY, configuration_id INTEGER NOT NULL, " +
                "accessory_id INTEGER NOT NULL, target_id INTEGER, " +
                "FOREIGN KEY (configuration_id) REFERENCES furniture_configuration (_id) ON DELETE CASCADE)",
            FurnitureConfigurationAccessoryQueries.configurationIdIndex,
            AccessoryLocationQueries.createTableSql, AccessoryLocationQueries.createIndexSql,
            AccessoryZoneQueries.createTableSql, AccessoryZoneQueries.createIndexSql,
            "CREATE TABLE local_tag (_id INTEGER PRIMARY KEY, category TEXT NOT NULL, name TEXT NOT NULL, UNIQUE (category, name))",
            LocalTagQueries.categoryNameIndex,
            "CREATE TABLE local_tag_link (_id INTEGER PRIMARY KEY, tag_id INTEGER NOT NULL, taggable_type TEXT NOT NULL, " +
                "taggable_id INTEGER NOT NULL, FOREIGN KEY (tag_id) REFERENCES local_tag (_id) ON DELETE CASCADE)",
            LocalTagLinkQueries.taggableIndex, LocalTagLinkQueries.tagIdIndex,
            "CREATE TABLE user_capture (_id INTEGER PRIMARY KEY, project_id INTEGER NOT NULL, path TEXT NOT NULL, " +
                "FOREIGN KEY (project_id) REFERENCES project (_id) ON DELETE CASCADE)",
            UserCaptureQueries.projectIdIndex,
            "CREATE TABLE whitepage_capture (_id INTEGER PRIMARY KEY, project_id INTEGER NOT NULL, path TEXT NOT NULL, " +
                "FOREIGN KEY (project_id) REFERENCES project (_id) ON DELETE CASCADE)",
            WhitepageCaptureQueries.projectIdIndex,
            "CREATE TABLE whitepage_capture_mask (_id INTEGER PRIMARY KEY, capture_id INTEGER NOT NULL, path TEXT NOT NULL, " +
                "FOREIGN KEY (capture_id) REFERENCES whitepage_capture (_id) ON DELETE CASCADE)",
            WhitepageCaptureMaskQueries.captureIdIndex,
            ProjectDeleteTrigger.createTriggerSql
        ).forEach(database::execSQL)
    }

    /**
     * Drops child tables before the tables they reference, for example whitepage_capture_mask
     * before whitepage_capture, with project last. IF EXISTS lets it run on a database that lacks
     * some of them, and indexes and triggers go with their tables in SQLite.
     */
    override fun onDrop() {
        listOf(
            "whitepage_capture_mask", "whitepage_capture", "user_capture", "local_tag_link", "local_tag", "accessory_zone",
            "accessory_location", "furniture_configuration_accessory", "furniture_configuration_shade",
            "furniture_configuration", "project"
        ).forEach { database.execSQL("DROP TABLE IF EXISTS $it") }
    }

    /**
     * Saves the project, under the name given or its own, with its configurations and tags; the
     * project and its configurations get their database ids.
     */
    fun save(project: Project, name: String?, options: SaveOptions): Project {
        runInTransaction {
            // A null name keeps the project's current name.
            name?.let(project::setName)
            val row = ColumnValues().apply {
                put("name", project.name())
                put("photo", project.photo().orNull())
                // A project saved for the user but archived is written as not visible, so
                // userProjects leaves it out and projectById does not mark it as saved for the
                // user.
                put("is_visible", project.isSavedForUser && !project.archived)
                put("is_hidden_main_project", options.hiddenMainProject)
            }
            val id = project.id()
            // A project without an id is new: insert returns the row id, which becomes the
            // project's id and is used for the configurations and tag links below.
            if (id == null) {
                project.setId(database.insert("project", row))
            } else {
                // Only name, photo and the two flags are rewritten; save does not set
                // modification_date, so the row keeps the value it already has.
                database.updateAll(mutableListOf(TableValues("project", listOf(row))), QueryBuilder.whereClause("project", "_id", id))
                // Rows of configurations still in the project are kept, so cart items naming them stay.
                val kept = project.allConfigurations().mapNotNull { it.id }
                // Deletes this project's configuration rows whose ids are not in kept; with kept
                // empty, the extra clause is left out and all of them go. Example: rows 5, 6 and 7
                // are saved and the project now holds 5, 7 and a new one, so only 6 is deleted and
                // the new one is inserted below. The shade and accessory rows of 6 go through the
                // ON DELETE CASCADE declared on them.
                database.delete(
                    "furniture_configuration", QueryBuilder.whereClause("furniture_configuration", "project_id", id) +
                        if (kept.isEmpty()) "" else " AND NOT " + QueryBuilder.whereClause("furniture_configuration", "_id", kept)
                )
                // All tag links of the project are removed here and rewritten from project.tags()
                // at the end, while the shared local_tag rows stay.
                database.delete("local_tag_link", tagLinksOf(id))
            }
            project.allConfigurations().forEach { configuration ->
                val values = ColumnValues().apply {
                    // Set by now even for a new project, from the insert above.
                    put("project_id", project.id())
                    // Without furniture, both furniture_id and variant_id are stored as NULL,
                    // which configurationsOf reads back as 0.
                    put("furniture_id", if (configuration.hasFurniture()) configuration.furniture().id() else null)
                    put("catalog_id", configuration.catalog()?.id())
                    put("variant_id", if (configuration.hasFurniture()) configuration.furniture().currentVariant().orNull()?.id() else null)
                    put("is_room", configuration.isRoom)
                    put("configurable", configuration.isConfigurable())
                    put("in_app_config", configuration.useInAppConfig())
                }
                val configurationId = configuration.id
                if (configurationId == null) {
                    // A new configuration is inserted and gets its row id, which savePart needs
                    // for configuration_id.
                    configuration.setId(database.insert("furniture_configuration", values))
                } else {
                    database.updateAll(
                        mutableListOf(TableValues("furniture_configuration", listOf(values))),
                        QueryBuilder.whereClause("furniture_configuration", "_id", configurationId)
                    )
                    // The configuration's existing shade and accessory rows are deleted because
                    // all of its current parts are inserted again below; without this, each save
                    // would add duplicates.
                    listOf("furniture_configuration_shade", "furniture_configuration_accessory")
                        .forEach { database.deleteWithArgs(it, "configuration_id = ?", arrayOf(configurationId.toString())) }
                }
                // Its shades and accessories, each with the target it fills.
                configuration.shades().values().forEach { savePart("furniture_configuration_shade", "shade_id", configuration, it) }
                configuration.accessories().values().forEach { savePart("furniture_configuration_accessory", "accessory_id", configuration, it) }
            }
            // Tags are written after the configurations, still in the same transaction, and tagId
            // finds or creates each tag's row.
            project.tags().forEach { tag ->
                database.insert("local_tag_link", ColumnValues().apply {
                    put("tag_id", tagId(tag))
                    put("taggable_type", Taggable.TaggableType.PROJECT.dbValue)
                    put("taggable_id", project.id())
                })
            }
        }
        return project
    }

    /**
     * Inserts one row linking a part to the configuration, whose id must already be set, along
     * with the id of the target the part fills; placeShades reads that target_id back to find the
     * zone.
     */
    private fun savePart(table: String, partColumn: String, configuration: Configuration, part: BasePart<*>) =
        database.insert(table, ColumnValues().apply {
            put("configuration_id", configuration.id)
            put(partColumn, part.id())
            put("target_id", part.relationship().compatibility().targetId)
        })

    /**
     * Limits the match to links of type PROJECT, so a link of another taggable type that has the
     * same numeric id is not touched.
     */
    private fun tagLinksOf(projectId: Long) = QueryBuilder.whereClause("local_tag_link", "taggable_id", projectId) +
        " AND " + QueryBuilder.whereClause("local_tag_link", "taggable_type", Taggable.TaggableType.PROJECT.dbValue)

    private fun tagId(tag: LocalTag): Long {
        val query = QueryBuilder.create(80)
        query.select("local_tag", false, "_id")
        query.from("local_tag")
        query.where("local_tag", "category", tag.category.name)
        query.where("local_tag", "name", tag.name)
        // use returns the existing id, or null when no local_tag row has this category and name,
        // in which case the Elvis inserts the row and returns the new id. Example: a tag saved for
        // the first time gets a new row, and a second project with the same tag reuses that row,
        // as the table's UNIQUE (category, name) requires.
        return database.query(query.toString(), ColumnType.LONG).use { if (it.moveToNext()) it.getLong(0) else null }
            ?: database.insert("local_tag", ColumnValues().apply {
                put("category", tag.category.name)
                put("name", tag.name)
            })
    }

    /** The saved project, with its configurations and tags; null when there is none with this id. */
    fun projectById(id: Long): Project? {
        val query = QueryBuilder.create(80)
        query.select("project", false, "name", "photo", "is_visible")
        query.from("project")
        query.where("project", "_id", id)
        val project = database.query(query.toString(), ColumnType.STRING, ColumnType.STRING, ColumnType.BOOLEAN).use {
            // This return leaves projectById with null, and use still closes the cursor first.
            if (!it.moveToNext()) return null
            Project().apply {
                setId(id)
                setName(it.getString(0))
                setPhoto(Optional.fromNullable(it.getString(1)))
                // Archived state and the hidden main project flag are not read back; a visible row
                // only comes back marked as saved for the user.
                if (it.getBoolean(2)) setSavedForUser()
            }
        }
        configurationsOf(id).forEach(project::addConfiguration)
        tagsOf(id).forEach { project.tags().add(it) }
        return project
    }

    private fun configurationsOf(projectId: Long): List<Configuration> {
        val query = QueryBuilder.create(120)
        query.select("furniture_configuration", false, "_id", "furniture_id", "catalog_id", "is_room", "configurable", "in_app_config", "variant_id")
        query.from("furniture_configuration")
        query.where("furniture_configuration", "project_id", projectId)
        class Row(val id: Long, val furnitureId: Long, val catalogId: Long, val room: Boolean, val configurable: Boolean, val inApp: Boolean, val variantId: Long)
        val rows = database.query(
            query.toString(), ColumnType.LONG, ColumnType.LONG, ColumnType.LONG, ColumnType.BOOLEAN, ColumnType.BOOLEAN, ColumnType.BOOLEAN, ColumnType.LONG
        ).use {
            // asLongOrZero turns a NULL furniture, catalog or variant id into 0.
            generateSequence { if (it.moveToNext()) Row(it.getLong(0), it.asLongOrZero(1), it.asLongOrZero(2), it.getBoolean(3), it.getBoolean(4), it.getBoolean(5), it.asLongOrZero(6)) else null }.toList()
        }
        // One batch lookup fetches the furniture of every row, blocking this thread until
        // DataLayer answers, and the result is keyed by id so each row finds its furniture.
        val furniture = DataLayer.furnitures().getByIds(rows.map { it.furnitureId }).toList().blockingGet().associateBy { it.id() }
        return rows.map { row ->
            furniture[row.furnitureId]?.let { it.setCurrentVariant(Optional.fromNullable(it.variants().firstOrNull { variant -> variant.id() == row.variantId })) }
            Configuration(furniture[row.furnitureId], AppContext.catalogs().byId(row.catalogId), row.room, row.configurable, row.inApp)
                .apply { setId(row.id) }
                .also(::placeShades)
        }
    }

    /** Puts back the shades saved with the configuration on its furniture's zones, as the configurator placed them. */
    private fun placeShades(configuration: Configuration) {
        val rows = database.queryWithArgs(
            "SELECT _id, shade_id, target_id FROM furniture_configuration_shade WHERE configuration_id = ? ORDER BY _id",
            arrayOf(configuration.id.toString()), ColumnType.LONG, ColumnType.LONG, ColumnType.LONG
        ).use { generateSequence { if (it.moveToNext()) Triple(it.getLong(0), it.getLong(1), it.asLongOrZero(2)) else null }.toList() }
        val dressingId = configuration.furniture()?.dressingId?.orNull()
        // Rows are read first; with none, or with no furniture or dressing id, the configuration
        // stays without shades.
        if (rows.isEmpty() || dressingId == null) return
        CoreModule.dataLayer().fillTargets(configuration)
        val shades = CoreModule.dataLayer().shadesOfDressing(dressingId, ShadeSearch.ShadeSearchOutput.empty()).associateBy { it.id() }
        val places = configuration.furniture().overridableTargets(Modifiable.ModifiableType.SHADES).associateBy { it.compatibility().targetId }
        rows.forEach { (rowId, shadeId, targetId) ->
            val place = places[targetId] ?: return@forEach
            val shade = shades[shadeId]?.copyToPlace() as Shade? ?: return@forEach
            // The row's own _id becomes the part instance id, and the place supplies location and
            // compatibility; the zone comes from the furniture's shade targets under the same
            // target id.
            shade.place(configuration, PartInstance.from(Optional.of(rowId), place.location(), place.compatibility()),
                configuration.furniture().targets<Zone>(Modifiable.ModifiableType.SHADES)[targetId])
            configuration.shades().put(shade)
        }
    }

    private fun tagsOf(projectId: Long): List<LocalTag> {
        val query = QueryBuilder.create(120)
        query.select("local_tag", false, "category", "name")
        query.from("local_tag")
        query.join(QueryBuilder.Join("local_tag_link", "tag_id", "local_tag", "_id"))
        query.where("local_tag_link", "taggable_id", projectId)
        query.where("local_tag_link", "taggable_type", Taggable.TaggableType.PROJECT.dbValue)
        return database.query(query.toString(), ColumnType.STRING, ColumnType.STRING).use {
            // Column 0 is the category and column 1 the name; valueOf throws on a category name
            // that does not match a ProjectTagCategory.
            generateSequence { if (it.moveToNext()) LocalTag(it.getString(1)!!, LocalTag.ProjectTagCategory.valueOf(it.getString(0)!!)) else null }.toList()
        }
    }

    /** The projects the user saved and did not delete, the newest first. */
    fun userProjects(): List<Project> {
        val query = QueryBuilder.create(80)
        query.select("project", false, "_id")
        query.from("project")
        query.where("project", "is_visible", true)
        query.where("project", "is_hidden_main_project", false)
        // Newest modification_date comes first, and _id descending breaks ties, so of two projects
        // stored in the same second, the one inserted later comes first.
        query.orderBy("modification_date", false)
        query.orderBy("_id", false)
        val ids = database.query(query.toString(), ColumnType.LONG).use {
            generateSequence { if (it.moveToNext()) it.getLong(0) else null }.toList()
        }
        // Each project is then loaded with its own projectById queries, and mapNotNull drops an id
        // whose row is gone by then.
        return ids.mapNotNull(::projectById)
    }

    /** Deletes the projects with their configurations, cart items and tag links. */
    fun deleteProjects(ids: List<Long>) {
        // An empty list does nothing, so no delete runs with an empty id clause.
        if (ids.isNotEmpty()) runInTransaction { database.delete("project", QueryBuilder.whereClause("project", "_id", ids)) }
    }
}
