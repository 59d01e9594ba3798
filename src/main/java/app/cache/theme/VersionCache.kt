/*
 * Stores server settings in a single-row version table, merging incoming values with the Version
 * already known to the current Receiver. For each emitted row, toInsertList checks the format
 * number and builds every column through asStringOrNull or asBoolWithDefault, which compare the
 * row with that known Version. With no known version the row is returned for insertion. With one,
 * the stored row is updated directly and an empty TableValues is returned. versionRows() reads the
 * table back with a column type per column.
 */
package app.cache.theme

import app.ui.factories.CacheManager
import app.database.query.ColumnValues
import app.database.query.QueryBuilder
import app.database.query.QueryCursor.ColumnType
import app.cache.utils.RowValues
import app.database.query.TableValues
import com.talrerel.quadenix.core.tools.Pair as Pair2
import app.wrap.Receiver
import app.database.query.QueryCursor as ResultCursor
import app.wrap.providers.cache.VersionProvider
import com.google.common.base.Optional
import com.talrerel.quadenix.core.model.application.Model
import com.talrerel.quadenix.core.model.enums.application.Strings
import com.talrerel.quadenix.core.model.exceptions.BadVersionException
import com.talrerel.quadenix.core.model.objects.runtime.api.ApiCall
import com.talrerel.quadenix.core.model.objects.server.Version
import io.reactivex.Flowable
import shared.extensions.toRowList

internal class VersionCache(cacheManager: CacheManager, dataLayer: Receiver.DataLayerType) : BaseCache(cacheManager, dataLayer),
    VersionProvider {

    override fun tableName(): String = "version"

    override fun linkedTables(): List<Pair2<String, String>> = emptyList()

    /**
     * The database update below runs inside map, so it happens as each row is emitted, not when
     * this method is called.
     */
    override fun toInsertList(call: ApiCall, content: Flowable<RowValues>): Flowable<TableValues> =
        content.map { row ->
            val versionRow = ColumnValues()
            val rows = ArrayList<ColumnValues>()
            versionRow.put("", 1L)
            // The !! ends the stream with a NullPointerException when the row has no version; 6
            // passes the check below, while 7 raises BadVersionException, which also ends the
            // stream with an error.
            val version = row.getLong("version")!!
            // Data from a newer format than this client supports is rejected
            if (version > 6) throw BadVersionException(Model.instance().text(Strings.BAD_VERSION))
            // Read once per row, so every column is compared against the same snapshot of the
            // known Version.
            val knownVersion = Receiver.current().serverVersion()
            // A URL keeps the row's value unless the known version holds a different non-null one,
            // in which case null is stored.
            versionRow.put("displayed_marker_url", asStringOrNull(row, knownVersion, "displayed_marker_url") { it.displayedMarkerUrl })
            versionRow.put("marker_url", asStringOrNull(row, knownVersion, "marker_url") { it.markerUrl })
            versionRow.put("video_url", asStringOrNull(row, knownVersion, "video_url") { it.videoUrl })
            // The fourth argument is the fallback passed to getBoolean; display_cart, for example,
            // falls back to true and display_advanced_settings to false.
            versionRow.put("display_advanced_settings", asBoolWithDefault(row, knownVersion, "display_advanced_settings", false) { it.displayAdvancedSettings })
            versionRow.put("display_cart", asBoolWithDefault(row, knownVersion, "display_cart", true) { it.displayCart })
            versionRow.put("display_main_categories", asBoolWithDefault(row, knownVersion, "display_main_categories", false) { it.displayMainCategories })
            versionRow.put("display_poic", asBoolWithDefault(row, knownVersion, "display_poic", true) { it.displayPoic })
            versionRow.put("display_poii", asBoolWithDefault(row, knownVersion, "display_poii", true) { it.displayPoii })
            versionRow.put("display_primary_button", asBoolWithDefault(row, knownVersion, "display_primary_button", true) { it.displayPrimaryButton })
            // Several row keys differ from their column names: display_projects reads projects,
            // enable_ar_on_room reads ar_on_room, enable_default_shade_category reads
            // display_shade_product_range, and enable_user_captures reads allow_user_captures.
            versionRow.put("display_projects", asBoolWithDefault(row, knownVersion, "projects", false) { it.displayProjects })
            versionRow.put("display_secondary_button", asBoolWithDefault(row, knownVersion, "display_secondary_button", true) { it.displaySecondaryButton })
            versionRow.put("display_web_link_in_3d", asBoolWithDefault(row, knownVersion, "display_web_link_in_3d", false) { it.displayWebLinkIn3d })
            versionRow.put("display_wip", asBoolWithDefault(row, knownVersion, "display_wip", false) { it.displayWip })
            versionRow.put("enable_ar_on_room", asBoolWithDefault(row, knownVersion, "ar_on_room", true) { it.enableArOnRoom })
            versionRow.put("enable_default_shade_category", asBoolWithDefault(row, knownVersion, "display_shade_product_range", false) { it.enableDefaultShadeCategory })
            versionRow.put("enable_i3db_version", asBoolWithDefault(row, knownVersion, "enable_i3db_version", false) { it.enableI3dbVersion })
            versionRow.put("enable_interactive_menu", asBoolWithDefault(row, knownVersion, "interactive_menu", true) { it.enableInteractiveMenu })
            versionRow.put("enable_multimeuble", asBoolWithDefault(row, knownVersion, "multimeuble", false) { it.enableMultimeuble })
            versionRow.put("enable_multimeuble_without_room", asBoolWithDefault(row, knownVersion, "multimeuble_without_room", true) { it.enableMultimeubleWithoutRoom })
            versionRow.put("enable_poi_hiding", asBoolWithDefault(row, knownVersion, "enable_poi_hiding", false) { it.enablePoiHiding })
            versionRow.put("enable_pro_app", asBoolWithDefault(row, knownVersion, "", false) { it.enableProApp })
            versionRow.put("enable_user_captures", asBoolWithDefault(row, knownVersion, "allow_user_captures", false) { it.enableUserCaptures })
            rows.add(versionRow)
            var result = TableValues(tableName(), rows)
            // When a version is already known, the existing row is updated in place and nothing is inserted
            if (knownVersion.isPresent) {
                // If updateAll throws, the exception ends the stream before result is replaced.
                database().updateAll(result.toRowList(), QueryBuilder.stringFor(tableName(), "", 1L))
                result = TableValues(tableName(), listOf())
            }
            result
        }

    // The stored flag is enabled if either the row or the known version enables it
    fun asBoolWithDefault(row: RowValues, knownVersion: Optional<Version>, key: String, default: Boolean, data: (Version) -> Boolean?): Boolean =
        (if (knownVersion.isPresent) data(knownVersion.get()) else null)
            .let { knownValue ->
                var result = row.getBoolean(key, default)
                // A null from the lambda leaves the row value unchanged, whether the Version field
                // is null or no version is known. A known true can never be turned off: row false
                // with known true gives true. Row true with known false also gives true.
                if (knownValue != null) {
                    result = result || knownValue
                }
                result
            }

    // The row's value is dropped when the known version holds a different one
    fun asStringOrNull(row: RowValues, knownVersion: Optional<Version>, key: String, data: (Version) -> String?): String? =
        (if (knownVersion.isPresent) data(knownVersion.get()) else null)
            .let { knownValue ->
                row.getString(key).let {
                    // Example: row "a" with known "b" gives null, while known "a" or known null
                    // gives "a". A null from the row is stored as null in every case.
                    if (knownValue != null && knownValue != it) {
                        null
                    } else {
                        it
                    }
                }
            }

    /**
     * The column order here must match the ColumnType array in versionRows().
     */
    override fun create() = database().execSQL("CREATE TABLE ${tableName()} (_id INTEGER PRIMARY KEY,displayed_marker_url VARCHAR,marker_url VARCHAR,video_url VARCHAR,display_advanced_settings BOOLEAN,display_cart BOOLEAN,display_main_categories BOOLEAN,display_poic BOOLEAN,display_poii BOOLEAN,display_primary_button BOOLEAN,display_projects BOOLEAN,display_secondary_button BOOLEAN,display_web_link_in_3d BOOLEAN,display_wip BOOLEAN,enable_ar_on_room BOOLEAN,enable_default_shade_category BOOLEAN,enable_i3db_version BOOLEAN,enable_interactive_menu BOOLEAN,enable_multimeuble BOOLEAN,enable_multimeuble_without_room BOOLEAN,enable_poi_hiding BOOLEAN,enable_pro_app BOOLEAN,enable_user_captures BOOLEAN )")

    override fun deleteTable(drop: Boolean) {
        // With drop the table is removed, so create() must run before the next insert; otherwise
        // the table is kept and delete is called on it.
        if (drop) database().execSQL("DROP TABLE IF EXISTS ${tableName()}")
        else database().delete(tableName(), null)
    }

    /**
     * Builds a query on the version table with orderBy and groupBy on _id. The ColumnType array
     * gives one type per column in table order: LONG for _id, STRING for the three URL columns and
     * BOOLEAN for the flags. It must change together with create().
     */
    fun versionRows(): ResultCursor =
        QueryBuilder.create(30)
            .apply {
                select(tableName(), false)
                from(tableName())
                orderBy("_id", false)
                groupBy("_id")
            }
            .let {
                database().query(
                    it.toString(),
                    arrayOf(
                        ColumnType.LONG,
                        ColumnType.STRING,
                        ColumnType.STRING,
                        ColumnType.STRING,
                        ColumnType.BOOLEAN,
                        ColumnType.BOOLEAN,
                        ColumnType.BOOLEAN,
                        ColumnType.BOOLEAN,
                        ColumnType.BOOLEAN,
                        ColumnType.BOOLEAN,
                        ColumnType.BOOLEAN,
                        ColumnType.BOOLEAN,
                        ColumnType.BOOLEAN,
                        ColumnType.BOOLEAN,
                        ColumnType.BOOLEAN,
                        ColumnType.BOOLEAN,
                        ColumnType.BOOLEAN,
                        ColumnType.BOOLEAN,
                        ColumnType.BOOLEAN,
                        ColumnType.BOOLEAN,
                        ColumnType.BOOLEAN,
                        ColumnType.BOOLEAN,
                        ColumnType.BOOLEAN,
                        ColumnType.BOOLEAN
                    )
                )
            }
}
