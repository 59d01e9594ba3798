/*
 * Converts one API theme record into a single-row TableValues for the themes table; ThemeCache.add
 * applies it to each record through Flowable.map.
 */
package app.cache.theme

import app.cache.utils.RowValues as APIContent
import app.database.query.ColumnValues
import app.database.query.TableValues
import io.reactivex.functions.Function

internal object ThemeRowMapper : Function<APIContent, TableValues> {
    override fun apply(theme: APIContent): TableValues {
        val row = ColumnValues()
        val rows = mutableListOf<ColumnValues>()
        // Only name and price go through the localized reader from BaseCache, while is_default and
        // position use the get readers rather than the opt ones.
        val localized = with(BaseCache) { theme.contentReader() }
        row.put("_id", theme.optLong("id"))
        row.put("name", localized.text("name"))
        row.put("reference", theme.optString("reference"))
        row.put("price", localized.decimal("price"))
        row.put("is_default", theme.getBoolean("is_default"))
        row.put("dressing_id", theme.optLong("dressing_id"))
        row.put("position", theme.getLong("position"))
        rows.add(row)
        return TableValues(
            "themes",
            rows
        )
    }
}
