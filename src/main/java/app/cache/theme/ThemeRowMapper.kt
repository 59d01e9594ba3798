package app.cache.theme

import app.cache.utils.RowValues as APIContent
import app.database.query.ColumnValues
import app.database.query.TableValues
import io.reactivex.functions.Function

internal object ThemeRowMapper : Function<APIContent, TableValues> {
    override fun apply(it: APIContent): TableValues {
        val curr = ColumnValues()
        val rows = mutableListOf<ColumnValues>()
        val replacer = with(BaseCache) { it.contentReader() }
        curr.put("_id", it.optLong("id"))
        curr.put("name", replacer.text("name"))
        curr.put("reference", it.optString("reference"))
        curr.put("price", replacer.decimal("price"))
        // is_default and position use the get readers, while the other fields use opt. Name and
        // price go through the BaseCache reader.
        curr.put("is_default", it.getBoolean("is_default"))
        curr.put("dressing_id", it.optLong("dressing_id"))
        curr.put("position", it.getLong("position"))
        rows.add(curr)
        return TableValues(
            "themes",
            rows
        )
    }
}
