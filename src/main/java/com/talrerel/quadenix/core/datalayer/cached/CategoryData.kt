/*
 * Reads the catalogue's categories from the cache database and builds Category objects from them.
 * find and allSubcategories go through read, which adds the caller's filter to a query ordered by
 * position. findByReference scans ids and references itself and then hands the id to find.
 * allSubcategories walks parent links in memory over one catalogue's categories, and
 * parametricConfiguration reads a separate table keyed by category id.
 */
package com.talrerel.quadenix.core.datalayer.cached

import app.core.database.DatabaseProvider
import app.database.query.QueryBuilder
import app.database.query.QueryCursor.ColumnType
import com.google.common.base.Optional
import com.talrerel.quadenix.core.model.enums.furniture.ParametricType
import com.talrerel.quadenix.core.model.objects.server.Catalog
import com.talrerel.quadenix.core.model.objects.server.Category
import com.talrerel.quadenix.core.model.objects.server.ParametricConfiguration
import io.reactivex.Flowable
import java.math.BigDecimal

/**
 * The catalogue's categories, read from the cache database.
 */
class CategoryData {

    /**
     * The first category whose _id matches, or null when no row has it.
     */
    fun find(id: Long): Category? = read { it.where("categories", "_id", id) }.firstOrNull()

    /** The category with this reference, none when no category has it. */
    fun findByReference(reference: String): Category? {
        // References are compared in Kotlin, not in SQL. The loop stops at the first row whose
        // reference equals the given one exactly, so when references repeat only that row's id is
        // used.
        val id = DatabaseProvider.database().query("SELECT _id, reference FROM categories", ColumnType.LONG, ColumnType.STRING).use {
            var found: Long? = null
            while (found == null && it.moveToNext()) if (it.getString(1) == reference) found = it.getLong(0)
            found
        }
        // The id is read again through find, so the category gets every column read builds. No
        // match gives null.
        return id?.let(::find)
    }

    /** The categories under a category, or all the categories of the catalogue, by position. */
    fun allSubcategories(category: Optional<Category>, catalog: Catalog): Flowable<Category> = Flowable.defer {
        val all = read { it.where("categories", "catalog_id", catalog.id()) }
        if (!category.isPresent) return@defer Flowable.fromIterable(all)
        val found = ArrayList<Category>()
        var parents = setOf(category.get().id())
        // Walks down level by level: each pass keeps the categories whose parent is in the
        // previous level. With 1 the parent of 2 and 3, and 2 the parent of 4, category 1 gives 2,
        // 3, 4, each level in position order.
        while (parents.isNotEmpty()) {
            val children = all.filter { it.parentId() in parents }
            found.addAll(children)
            parents = children.map { it.id() }.toSet()
        }
        Flowable.fromIterable(found)
    }

    /** The ranges of the category's parametric niche furniture, none when it has none. */
    fun parametricConfiguration(category: Category): ParametricConfiguration? {
        val columns = listOf(
            "width_min", "width_max", "width_default", "height_min", "height_max", "height_default", "depth_min", "depth_max", "depth_default",
            "optissime_width_min", "optissime_width_max", "optissime_width_default", "optissime_height_min", "optissime_height_max", "optissime_height_default",
            "optissime_depth_min", "optissime_depth_max", "optissime_depth_default", "optissime_door_size_min", "optissime_door_size_max",
            "door_width_min", "door_width_max"
        )
        val query = "SELECT " + columns.joinToString(", ") + ", parametric_type FROM parametric_configurations WHERE category_id = ? ORDER BY _id"
        // Values arrive as 22 BIG_DECIMAL columns followed by parametric_type at index 22. Only
        // the first row by _id is used, and no row gives null.
        return DatabaseProvider.database().queryWithArgs(query, arrayOf(category.id().toString()), *Array(columns.size) { ColumnType.BIG_DECIMAL }, ColumnType.STRING).use {
            if (!it.moveToNext()) return@use null
            // A NULL bound becomes zero.
            val v = columns.indices.map { column -> it.getBigDecimal(column) ?: BigDecimal.ZERO }
            // valueOf matches the type by its exact name and throws for a name the enum lacks. A
            // NULL type falls back to OPTIMUM_CLASSIC.
            ParametricConfiguration(
                v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10],
                v[11], v[12], v[13], v[14], v[15], v[16], v[17], v[18], v[19], v[20], v[21],
                it.getString(columns.size)?.let { type -> ParametricType.valueOf(type) } ?: ParametricType.OPTIMUM_CLASSIC
            )
        }
    }

    private fun read(filter: (QueryBuilder) -> Unit): List<Category> {
        val query = QueryBuilder.create(100)
        query.select("categories", false, "_id", "catalog_id", "parent_id", "name", "main_category")
        query.from("categories")
        filter(query)
        query.orderBy("categories", "position", QueryBuilder.SortOrder.ASC)
        val found = ArrayList<Category>()
        DatabaseProvider.database().query(query.toString(), ColumnType.LONG, ColumnType.LONG, ColumnType.LONG, ColumnType.STRING, ColumnType.BOOLEAN).use {
            while (it.moveToNext()) {
                // A parent id of zero becomes null, so allSubcategories never lists that category
                // as anyone's child.
                found.add(Category(it.getLong(0), it.getLong(1), it.asLongOrZero(2).takeIf { id -> id != 0L }, it.getString(3) ?: "", it.getBoolean(4)))
            }
        }
        return found
    }
}
