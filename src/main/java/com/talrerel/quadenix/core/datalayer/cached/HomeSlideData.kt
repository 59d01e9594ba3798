/*
 * Loads the home page's slides, each with its shortcuts, from the cache database as a Flowable.
 * Flowable.defer runs nothing until a subscriber arrives, and each subscription runs both queries
 * again. All shortcuts are read first and paired with their slide id. Then the slides are read in
 * position order, and each slide takes the shortcuts with its id, still in _id order.
 */
package com.talrerel.quadenix.core.datalayer.cached

import app.core.database.DatabaseProvider
import app.database.query.QueryCursor.ColumnType
import com.talrerel.quadenix.core.data.manager.DataManager
import com.talrerel.quadenix.core.model.objects.server.HomePageShortcut
import com.talrerel.quadenix.core.model.objects.server.HomeSlide
import io.reactivex.Flowable

/**
 * The slides of the home page with their shortcuts, read from the cache database.
 */
class HomeSlideData {

    fun slides(): Flowable<HomeSlide> = Flowable.defer {
        val database = DatabaseProvider.database()
        val shortcuts = ArrayList<kotlin.Pair<Long, HomePageShortcut>>()
        database.query(
            "SELECT home_slide_id, _id, type, target_id, target_reference, x, y FROM home_page_shortcuts ORDER BY _id",
            ColumnType.LONG, ColumnType.LONG, ColumnType.STRING, ColumnType.LONG, ColumnType.STRING, ColumnType.BIG_DECIMAL, ColumnType.BIG_DECIMAL
        ).use {
            while (it.moveToNext()) {
                // If the type is null or not a ShortcutType name, this throws, and the Flowable
                // ends with that error.
                val type = HomePageShortcut.ShortcutType.valueOf(it.getString(2)!!)
                // A target id of 0 is stored as no target.
                val target = it.asLongOrZero(3).takeIf { id -> id != 0L }
                // A null x or y becomes 0.0.
                shortcuts.add(it.getLong(0) to HomePageShortcut(it.getLong(1), type, target, it.getString(4), it.getBigDecimal(5)?.toDouble() ?: 0.0, it.getBigDecimal(6)?.toDouble() ?: 0.0))
            }
        }
        val slides = ArrayList<HomeSlide>()
        database.query("SELECT _id, name FROM home_slides ORDER BY position", ColumnType.LONG, ColumnType.STRING).use {
            while (it.moveToNext()) {
                val id = it.getLong(0)
                // This filters the whole shortcut list once for each slide. A slide with no
                // shortcuts gets an empty list.
                slides.add(HomeSlide(id, it.getString(1), DataManager.thumbnails().forSlide(id), shortcuts.filter { s -> s.first == id }.map { s -> s.second }))
            }
        }
        Flowable.fromIterable(slides)
    }
}
