package com.talrerel.quadenix.core.datalayer.cached

import app.core.database.DatabaseProvider
import app.database.query.QueryBuilder
import app.database.query.QueryCursor
import app.database.query.QueryCursor.ColumnType
import app.wrap.AppContext
import com.google.common.base.Optional
import com.talrerel.quadenix.android.interfaces.controllers.catalog.CatalogControllerParametric.ParametricData
import com.talrerel.quadenix.core.data.manager.DataManager
import com.talrerel.quadenix.core.model.enums.furniture.SearchField
import com.talrerel.quadenix.core.model.enums.furniture.ShadeConfig
import com.talrerel.quadenix.core.model.objects.runtime.search.generic.furnitures.FurnitureSearch
import com.talrerel.quadenix.core.model.objects.server.Catalog
import com.talrerel.quadenix.core.model.objects.server.Category
import com.talrerel.quadenix.core.model.objects.server.Document
import com.talrerel.quadenix.core.model.objects.server.DynamicField
import com.talrerel.quadenix.core.model.objects.server.Furniture
import com.talrerel.quadenix.core.model.objects.server.FurnitureDetails
import com.talrerel.quadenix.core.model.objects.server.FurnitureVariant
import com.talrerel.quadenix.core.model.objects.server.Photo
import io.reactivex.Flowable
import io.reactivex.Single

/**
 * The catalogue's furniture with its variants and its datasheet's details (dynamic fields and album
 * photos among them), read from the cache database.
 */
class FurnitureData {

    /** Which furniture a list keeps: those that can be shown in 3D, or all. */
    enum class DisplayableRule { ONLY_DISPLAYABLE, ALL }

    /** Whether a list keeps the furniture that are rooms. */
    enum class RoomsMode { INCLUDE_ROOMS, EXCLUDE_ROOMS }

    /** The columns a furniture is read from, in the order [rows] reads them. */
    private val columns = arrayOf(
        "_id", "reference", "name", "family", "url", "dressing_id", "display_themes", "catalog_id", "collection_id", "displayable",
        "can_be_added_to_cart", "price", "ecotax", "width", "height", "depth", "diameter", "volume", "weight", "max_load", "symbols", "size",
        "colors", "materials", "parcel_count", "description", "room"
    )

    /** The furniture with these ids that the catalogue has. */
    fun getByIds(ids: List<Long>): Flowable<Furniture> = read { it.whereIn("furnitures", "_id", ids) }

    /** The ids of the catalogue's furniture by their reference. */
    fun idsByReference(): Single<Map<String, Long>> = Single.fromCallable {
        DatabaseProvider.database().query("SELECT reference, _id FROM furnitures", ColumnType.STRING, ColumnType.LONG).use {
            HashMap<String, Long>().apply { while (it.moveToNext()) it.getString(0)?.let { reference -> put(reference, it.getLong(1)) } }
        }
    }

    /** The furniture of a category, by position. */
    fun getChildrenOfCategory(category: Category): Flowable<Furniture> = read {
        it.where("furnitures", "category_id", category.id())
        it.orderBy("furnitures", "position", QueryBuilder.SortOrder.ASC)
    }

    /** The furniture of a category that these rules keep, by position. */
    fun getChildrenOfCategory(category: Category, parametric: Optional<ParametricData>, rule: DisplayableRule, rooms: RoomsMode): Flowable<Furniture> =
        getChildrenOfCategories(listOf(category), Optional.absent(), parametric, rule, rooms)

    /** The furniture of these categories that these rules and the search keep: category after category, by position in each. */
    fun getChildrenOfCategories(
        categories: List<Category>, search: Optional<FurnitureSearch>, parametric: Optional<ParametricData>, rule: DisplayableRule, rooms: RoomsMode
    ): Flowable<Furniture> {
        if (categories.isEmpty()) return Flowable.empty()
        val conditions = Conditions()
        conditions.add(categories.joinToString(", ", "furnitures.category_id IN (", ")") { "?" }, *categories.map { it.id().toString() }.toTypedArray())
        conditions.filter(search, parametric, rule, rooms)
        val order = categories.indices.joinToString(" ", "CASE furnitures.category_id ", " END, furnitures.position, furnitures._id") { "WHEN ? THEN $it" }
        return read(conditions, order, categories.map { it.id().toString() })
    }

    /** The furniture of a catalogue's collection that these rules and the search keep, by position. */
    fun getChildrenOfCollection(
        catalog: Catalog, collectionId: Long, parametric: Optional<ParametricData>, search: Optional<FurnitureSearch>, rule: DisplayableRule, rooms: RoomsMode
    ): Flowable<Furniture> {
        val conditions = Conditions()
        conditions.add("furnitures.catalog_id = ?", catalog.id().toString())
        conditions.add("furnitures.collection_id = ?", collectionId.toString())
        conditions.filter(search, parametric, rule, rooms)
        return read(conditions, "furnitures.position, furnitures._id", emptyList())
    }

    /** The same as [getChildrenOfCategory]. */
    fun byCategory(category: Category, parametric: Optional<ParametricData>, rule: DisplayableRule, rooms: RoomsMode): Flowable<Furniture> =
        getChildrenOfCategory(category, parametric, rule, rooms)

    private fun read(filter: (QueryBuilder) -> Unit): Flowable<Furniture> = Flowable.defer {
        val query = QueryBuilder.create(100)
        query.select("furnitures", false, *columns)
        query.from("furnitures")
        filter(query)
        Flowable.fromIterable(rows(query.toString(), emptyArray()))
    }

    /** The furniture the conditions keep, in this order; the parameters of the conditions, then of the order. */
    private fun read(conditions: Conditions, order: String, orderArgs: List<String>): Flowable<Furniture> = Flowable.defer {
        val query = columns.joinToString(", ", "SELECT ") { "furnitures.$it" } + " FROM furnitures WHERE " + conditions.texts.joinToString(" AND ") + " ORDER BY " + order
        Flowable.fromIterable(rows(query, (conditions.args + orderArgs).toTypedArray()))
    }

    /**
     * The furniture the query finds, with their variants, catalogue, dynamic fields (in row order)
     * and album photos (documents of file type photo, by position). The dynamic fields and the
     * photos are each read in one query, on the ids the furniture query finds.
     */
    private fun rows(query: String, args: Array<String>): List<Furniture> {
        val variants = HashMap<Long, MutableList<FurnitureVariant>>()
        DatabaseProvider.database().query(
            "SELECT furniture_id, variant_id, name FROM furniture_variants_link ORDER BY variant_id", ColumnType.LONG, ColumnType.LONG, ColumnType.STRING
        ).use {
            while (it.moveToNext()) variants.getOrPut(it.getLong(0)) { ArrayList() }.add(FurnitureVariant(it.getLong(1), it.getString(2) ?: ""))
        }
        val ofFound = "IN (SELECT _id FROM ($query))"
        val fields = HashMap<Long, MutableList<DynamicField>>()
        DatabaseProvider.database().queryWithArgs(
            "SELECT fieldable_id, name, value, icon, numeric, position FROM dynamic_field_link WHERE fieldable_type = ? AND fieldable_id $ofFound ORDER BY _id",
            arrayOf("furniture", *args), ColumnType.LONG, ColumnType.STRING, ColumnType.STRING, ColumnType.STRING, ColumnType.BOOLEAN, ColumnType.INT
        ).use {
            while (it.moveToNext()) fields.getOrPut(it.getLong(0)) { ArrayList() }
                .add(DynamicField(it.getString(1) ?: "", it.getString(2) ?: "", it.getString(3), it.getBoolean(4), it.asIntOrZero(5)))
        }
        val documents = ArrayList<Pair<Long, Document>>()
        DatabaseProvider.database().queryWithArgs(
            "SELECT fileable_id, _id, url, size, directory FROM documents WHERE fileable_type = ? AND file_type = ? AND fileable_id $ofFound ORDER BY position, _id",
            arrayOf("furniture", "photo", *args), ColumnType.LONG, ColumnType.LONG, ColumnType.STRING, ColumnType.LONG, ColumnType.STRING
        ).use {
            while (it.moveToNext()) documents.add(it.getLong(0) to Document(it.getLong(1), it.getString(2)!!, it.asLongOrZero(3), it.getString(4)))
        }
        val photos = HashMap<Long, MutableList<Photo>>()
        DataManager.thumbnails().photos(documents.map { it.second }).forEachIndexed { i, photo -> photos.getOrPut(documents[i].first) { ArrayList() }.add(photo) }
        val catalogs = AppContext.catalogs().all().associateBy { it.id() }

        val furniture = ArrayList<Furniture>()
        DatabaseProvider.database().queryWithArgs(
            query, args, ColumnType.LONG, ColumnType.STRING, ColumnType.STRING, ColumnType.STRING,
            ColumnType.STRING, ColumnType.LONG, ColumnType.BOOLEAN, ColumnType.LONG, ColumnType.LONG, ColumnType.BOOLEAN, ColumnType.BOOLEAN,
            ColumnType.BIG_DECIMAL, ColumnType.BIG_DECIMAL, ColumnType.BIG_DECIMAL, ColumnType.BIG_DECIMAL, ColumnType.BIG_DECIMAL, ColumnType.BIG_DECIMAL,
            ColumnType.BIG_DECIMAL, ColumnType.BIG_DECIMAL, ColumnType.BIG_DECIMAL, ColumnType.STRING, ColumnType.STRING, ColumnType.STRING,
            ColumnType.STRING, ColumnType.INT, ColumnType.STRING, ColumnType.BOOLEAN
        ).use {
            while (it.moveToNext()) {
                val id = it.getLong(0)
                val details = FurnitureDetails(
                    catalogs[it.asLongOrZero(7)], it.asLongOrZero(8).takeIf { collection -> collection != 0L }, it.getBoolean(9), it.getBoolean(10),
                    it.number(11)?.toBigDecimal(), it.number(12)?.toBigDecimal(), it.number(13), it.number(14), it.number(15), it.number(16),
                    it.number(17), it.number(18), it.number(19), it.getString(20), it.getString(21), it.getString(22), it.getString(23),
                    it.asIntOrZero(24).takeIf { count -> count != 0 }, it.getString(25), fields[id] ?: emptyList(), photos[id] ?: emptyList(),
                    isRoom = it.getBoolean(26)
                )
                furniture.add(
                    Furniture(
                        id, it.getString(1) ?: "", it.getString(2) ?: "", it.getString(3), it.getString(4),
                        ShadeConfig.NO_CONFIG, if (it.asLongOrZero(5) == 0L) null else it.getLong(5), it.getBoolean(6),
                        variants[id] ?: emptyList(), details
                    )
                )
            }
        }
        return furniture
    }

    /** A REAL column's value as the server wrote it (1.2, not the binary fraction of 1.2); null for NULL. */
    private fun QueryCursor.number(column: Int): Double? = getBigDecimal(column)?.toDouble()

    /** The conditions of a query on the furniture, with the values of their parameters in order. */
    private class Conditions {
        val texts = ArrayList<String>()
        val args = ArrayList<String>()

        fun add(text: String, vararg values: String) {
            texts.add(text)
            args.addAll(values)
        }

        /**
         * The rules, the parametric door count (furniture with another door count dropped) and the
         * search: each field with a value, a text contained (case-insensitive) or a range, either
         * bound optional.
         */
        fun filter(search: Optional<FurnitureSearch>, parametric: Optional<ParametricData>, rule: DisplayableRule, rooms: RoomsMode) {
            if (rule == DisplayableRule.ONLY_DISPLAYABLE) add("furnitures.displayable = 1")
            if (rooms == RoomsMode.EXCLUDE_ROOMS) add("furnitures.room = 0")
            parametric.orNull()?.get(ParametricData.Integers.ITEM_COUNT)?.let {
                add("(furnitures.door_count IS NULL OR furnitures.door_count = ?)", it.toString())
            }
            val values = search.orNull()?.takeUnless { it.isEmpty() } ?: return
            for (field in values.fields()) {
                val text = values.value(field)
                when (field.predefined.orNull()) {
                    SearchField.NAME -> contains("furnitures.name LIKE ? ESCAPE '\\'", text)
                    SearchField.REFERENCE -> contains("furnitures.reference LIKE ? ESCAPE '\\'", text)
                    SearchField.PROVIDER -> contains("furnitures.provider LIKE ? ESCAPE '\\'", text)
                    SearchField.COLLECTION -> contains(
                        "EXISTS (SELECT 1 FROM collections WHERE collections._id = furnitures.collection_id AND collections.name LIKE ? ESCAPE '\\')", text
                    )
                    SearchField.SIMPLE_SEARCH -> contains(
                        "(furnitures.name LIKE ? ESCAPE '\\' OR furnitures.reference LIKE ? ESCAPE '\\' OR EXISTS (SELECT 1 FROM furnitures_search " +
                            "WHERE furnitures_search.furniture_id = furnitures._id AND furnitures_search.text LIKE ? ESCAPE '\\'))", text, 3
                    )
                    SearchField.DIMENSION_X -> range("furnitures.width", text, values.value(field, true))
                    SearchField.DIMENSION_Y -> range("furnitures.height", text, values.value(field, true))
                    SearchField.DIMENSION_Z -> range("furnitures.depth", text, values.value(field, true))
                    null -> {}
                }
            }
        }

        /** The condition with its parameters all given the text, as a LIKE pattern: the text anywhere, its wildcards escaped. */
        private fun contains(condition: String, text: String?, parameters: Int = 1) {
            if (text == null) return
            val pattern = "%" + text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"
            add(condition, *Array(parameters) { pattern })
        }

        /** The column between the minimum and the maximum, each a number as text; a bound that is none or no number is left out. */
        private fun range(column: String, min: String?, max: String?) {
            number(min)?.let { add("$column >= CAST(? AS REAL)", it.toPlainString()) }
            number(max)?.let { add("$column <= CAST(? AS REAL)", it.toPlainString()) }
        }

        /** The number a text holds, its decimal separator a point or a comma; none for another text. */
        private fun number(text: String?) = text?.trim()?.replace(',', '.')?.toBigDecimalOrNull()
    }
}
