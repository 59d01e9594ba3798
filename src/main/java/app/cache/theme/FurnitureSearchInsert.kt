/*
 * Deferred action that, when invoked, bulk-inserts the given rows into the furnitures_search table
 * through the owner's cache database.
 */
package app.cache.theme

import app.database.query.ColumnValues
import app.database.query.TableValues

internal class FurnitureSearchInsert(
    private val owner: ThemeCacheHolder,
    private val rows: List<ColumnValues>
) : () -> Unit {
    override fun invoke() {
        owner.cache.database().insertAll(
            mutableListOf(
                TableValues("furnitures_search", rows)
            )
        )
    }
}
