package app.cache.theme

import app.ui.factories.CacheManager
import app.database.query.ContentValues2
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

    override fun toInsertList(call: ApiCall, content: Flowable<RowValues>): Flowable<TableValues> =
        content.map { row ->
            val building = ContentValues2()
            val list = ArrayList<ContentValues2>()
            building.put("", 1L)
            val version = row.getLong("version")!!
            // Data from a newer format than this client supports is rejected
            if (version > 6) throw BadVersionException(Model.instance().text(Strings.BAD_VERSION))
            val auth = Receiver.current().serverVersion()
            building.put("displayed_marker_url", asStringOrNull(row, auth, "displayed_marker_url") { it.displayedMarkerUrl })
            building.put("marker_url", asStringOrNull(row, auth, "marker_url") { it.markerUrl })
            building.put("video_url", asStringOrNull(row, auth, "video_url") { it.videoUrl })
            building.put("display_advanced_settings", asBoolWithDefault(row, auth, "display_advanced_settings", false) { it.displayAdvancedSettings })
            building.put("display_cart", asBoolWithDefault(row, auth, "display_cart", true) { it.displayCart })
            building.put("display_main_categories", asBoolWithDefault(row, auth, "display_main_categories", false) { it.displayMainCategories })
            building.put("display_poic", asBoolWithDefault(row, auth, "display_poic", true) { it.displayPoic })
            building.put("display_poii", asBoolWithDefault(row, auth, "display_poii", true) { it.displayPoii })
            building.put("display_primary_button", asBoolWithDefault(row, auth, "display_primary_button", true) { it.displayPrimaryButton })
            building.put("display_projects", asBoolWithDefault(row, auth, "projects", false) { it.displayProjects })
            building.put("display_secondary_button", asBoolWithDefault(row, auth, "display_secondary_button", true) { it.displaySecondaryButton })
            building.put("display_web_link_in_3d", asBoolWithDefault(row, auth, "display_web_link_in_3d", false) { it.displayWebLinkIn3d })
            building.put("display_wip", asBoolWithDefault(row, auth, "display_wip", false) { it.displayWip })
            building.put("enable_ar_on_room", asBoolWithDefault(row, auth, "ar_on_room", true) { it.enableArOnRoom })
            building.put("enable_default_shade_category", asBoolWithDefault(row, auth, "display_shade_product_range", false) { it.enableDefaultShadeCategory })
            building.put("enable_i3db_version", asBoolWithDefault(row, auth, "enable_i3db_version", false) { it.enableI3dbVersion })
            building.put("enable_interactive_menu", asBoolWithDefault(row, auth, "interactive_menu", true) { it.enableInteractiveMenu })
            building.put("enable_multimeuble", asBoolWithDefault(row, auth, "multimeuble", false) { it.enableMultimeuble })
            building.put("enable_multimeuble_without_room", asBoolWithDefault(row, auth, "multimeuble_without_room", true) { it.enableMultimeubleWithoutRoom })
            building.put("enable_poi_hiding", asBoolWithDefault(row, auth, "enable_poi_hiding", false) { it.enablePoiHiding })
            building.put("enable_pro_app", asBoolWithDefault(row, auth, "", false) { it.enableProApp })
            building.put("enable_user_captures", asBoolWithDefault(row, auth, "allow_user_captures", false) { it.enableUserCaptures })
            list.add(building)
            var result = TableValues(tableName(), list)
            // When a version is already known, the existing row is updated in place and nothing is inserted
            if (auth.isPresent) {
                database().updateAll(result.toRowList(), QueryBuilder.stringFor(tableName(), "", 1L))
                result = TableValues(tableName(), listOf())
            }
            result
        }

    // The stored flag is enabled if either the row or the known version enables it
    fun asBoolWithDefault(row: RowValues, auth: Optional<Version>, key: String, default: Boolean, data: (Version) -> Boolean?): Boolean =
        (if (auth.isPresent) data(auth.get()) else null)
            .let { which ->
                var result = row.getBoolean(key, default)
                if (which != null) {
                    result = result || which
                }
                result
            }

    // The row's value is dropped when the known version holds a different one
    fun asStringOrNull(row: RowValues, auth: Optional<Version>, key: String, data: (Version) -> String?): String? =
        (if (auth.isPresent) data(auth.get()) else null)
            .let { which ->
                row.getString(key).let {
                    if (which != null && which != it) {
                        null
                    } else {
                        it
                    }
                }
            }

    override fun create() = database().execSQL("CREATE TABLE ${tableName()} (_id INTEGER PRIMARY KEY,displayed_marker_url VARCHAR,marker_url VARCHAR,video_url VARCHAR,display_advanced_settings BOOLEAN,display_cart BOOLEAN,display_main_categories BOOLEAN,display_poic BOOLEAN,display_poii BOOLEAN,display_primary_button BOOLEAN,display_projects BOOLEAN,display_secondary_button BOOLEAN,display_web_link_in_3d BOOLEAN,display_wip BOOLEAN,enable_ar_on_room BOOLEAN,enable_default_shade_category BOOLEAN,enable_i3db_version BOOLEAN,enable_interactive_menu BOOLEAN,enable_multimeuble BOOLEAN,enable_multimeuble_without_room BOOLEAN,enable_poi_hiding BOOLEAN,enable_pro_app BOOLEAN,enable_user_captures BOOLEAN )")

    override fun deleteTable(drop: Boolean) {
        if (drop) database().execSQL("DROP TABLE IF EXISTS ${tableName()}")
        else database().delete(tableName(), null)
    }

    fun buildIndex(): ResultCursor =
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
