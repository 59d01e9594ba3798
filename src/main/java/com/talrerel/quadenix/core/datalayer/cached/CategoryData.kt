package com.talrerel.quadenix.core.datalayer.cached

import app.core.database.DatabaseProvider
import app.database.query.QueryBuilder
import app.database.query.QueryCursor.ColumnType
import com.google.common.base.Optional
import com.talrerel.quadenix.core.model.objects.server.Catalog
import com.talrerel.quadenix.core.model.objects.server.Category
import io.reactivex.Flowable

/**
 * The catalogue's categories, read from the cache database.
 */
class CategoryData {

    fun find(id: Long): Category? = read { it.where("categories", "_id", id) }.firstOrNull()

    /** The category with this reference, none when no category has it. */
    fun findByReference(reference: String): Category? {
        val id = DatabaseProvider.database().query("SELECT _id, reference FROM categories", ColumnType.LONG, ColumnType.STRING).use {
            var found: Long? = null
            while (found == null && it.moveToNext()) if (it.getString(1) == reference) found = it.getLong(0)
            found
        }
        return id?.let(::find)
    }

    /** The categories under a category, or all the categories of the catalogue, by position. */
    fun allSubcategories(category: Optional<Category>, catalog: Catalog): Flowable<Category> = Flowable.defer {
        val all = read { it.where("categories", "catalog_id", catalog.id()) }
        if (!category.isPresent) return@defer Flowable.fromIterable(all)
        val found = ArrayList<Category>()
        var parents = setOf(category.get().id())
        while (parents.isNotEmpty()) {
            val children = all.filter { it.parentId() in parents }
            found.addAll(children)
            parents = children.map { it.id() }.toSet()
        }
        Flowable.fromIterable(found)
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
                found.add(Category(it.getLong(0), it.getLong(1), it.asLongOrZero(2).takeIf { id -> id != 0L }, it.getString(3) ?: "", it.getBoolean(4)))
            }
        }
        return found
    }
}
