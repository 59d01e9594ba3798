package com.talrerel.quadenix.core.datalayer.cached

import app.core.database.DatabaseProvider
import app.database.query.QueryCursor.ColumnType
import com.talrerel.quadenix.core.model.objects.server.Category
import com.talrerel.quadenix.core.model.objects.server.ServerCapture
import io.reactivex.Flowable

/**
 * The catalogue's captures, listed in its categories, read from the cache database.
 */
class CaptureData {

    /** The captures of a category, by position. */
    fun capturesOfCategory(category: Category): Flowable<ServerCapture> = capturesOfCategories(listOf(category))

    /** The captures of these categories: category after category, by position in each. */
    fun capturesOfCategories(categories: List<Category>): Flowable<ServerCapture> = Flowable.defer {
        if (categories.isEmpty()) return@defer Flowable.empty<ServerCapture>()
        val ids = categories.map { it.id().toString() }
        val query = "SELECT _id, name, category_id FROM captures WHERE " + ids.joinToString(", ", "category_id IN (", ")") { "?" } +
            " ORDER BY " + ids.indices.joinToString(" ", "CASE category_id ", " END, position, _id") { "WHEN ? THEN $it" }
        val found = ArrayList<ServerCapture>()
        DatabaseProvider.database().queryWithArgs(query, (ids + ids).toTypedArray(), ColumnType.LONG, ColumnType.STRING, ColumnType.LONG).use {
            while (it.moveToNext()) found.add(ServerCapture(it.getLong(0), it.getString(1) ?: "", it.getLong(2)))
        }
        Flowable.fromIterable(found)
    }
}
