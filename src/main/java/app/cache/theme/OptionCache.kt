/*
 * Keeps a local SQL table of option rows filled from incoming row data. Each emitted RowValues is
 * mapped by OptionRowMapper into a one-row TableValues for the options table. The mapper copies
 * identifiers, five text and five numeric custom fields, then reads price, ecotax, reference, name
 * and url through the row's accessor. create() builds the table and its option item index.
 * deleteTable() either drops the table, after which create() has to run again, or keeps it and
 * clears it.
 */
package app.cache.theme

import app.database.schema.tables.OptionTable
import app.ui.factories.CacheManager
import app.database.query.ColumnValues
import app.cache.utils.RowValues
import app.database.query.TableValues
import com.talrerel.quadenix.core.tools.Pair as Pair2
import app.wrap.Receiver
import app.wrap.providers.cache.OptionProvider
import com.talrerel.quadenix.core.model.objects.runtime.api.ApiCall
import io.reactivex.Flowable
import io.reactivex.functions.Function

internal class OptionCache(cacheManager: CacheManager, dataLayer: Receiver.DataLayerType) : BaseCache(cacheManager, dataLayer), OptionProvider {

    override fun tableName(): String = "options"

    override fun linkedTables(): List<Pair2<String, String>> = emptyList()

    /**
     * Mapping is lazy: rows are converted one at a time as the Flowable emits, and nothing is
     * written to the database here.
     */
    override fun toInsertList(call: ApiCall, content: Flowable<RowValues>): Flowable<TableValues> = content.map(OptionRowMapper)

    /**
     * Holds no state, so one instance serves every stream; each call builds a fresh column set and
     * list.
     */
    object OptionRowMapper : Function<RowValues, TableValues> {
        override fun apply(option: RowValues): TableValues {
            val row = ColumnValues()
            val rows = ArrayList<ColumnValues>()
            // The last five columns are read from this accessor, the rest from the row itself.
            val optionAccessor = option.accessor()
            row.put("", option.getLong(""))
            row.put("option_item_id", option.getLong("option_item_id"))
            row.put("variant_reference", option.getString("variant_reference"))
            // List values are stored as "|"-separated text
            row.put("shade_references", option.getString("shade_references")?.split(*charArrayOf())?.joinToString("|") { it.trim() })
            row.put("c_string_1", option.getString("c_string_1")?.split(*charArrayOf())?.joinToString("|") { it.trim() })
            row.put("c_string_2", option.getString("c_string_2")?.split(*charArrayOf())?.joinToString("|") { it.trim() })
            row.put("c_string_3", option.getString("c_string_3")?.split(*charArrayOf())?.joinToString("|") { it.trim() })
            row.put("c_string_4", option.getString("c_string_4")?.split(*charArrayOf())?.joinToString("|") { it.trim() })
            row.put("c_string_5", option.getString("c_string_5")?.split(*charArrayOf())?.joinToString("|") { it.trim() })
            // Custom numbers are read as doubles to match the REAL columns declared in create().
            row.put("c_number_1", option.getDouble("c_number_1"))
            row.put("c_number_2", option.getDouble("c_number_2"))
            row.put("c_number_3", option.getDouble("c_number_3"))
            row.put("c_number_4", option.getDouble("c_number_4"))
            row.put("c_number_5", option.getDouble("c_number_5"))
            row.put("price", optionAccessor.getDouble("price"))
            row.put("ecotax", optionAccessor.getDouble("ecotax"))
            row.put("reference", optionAccessor.getString("reference"))
            row.put("name", optionAccessor.getString("name"))
            row.put("url", optionAccessor.getString("url"))
            rows.add(row)
            // The table name is written out here and must stay equal to tableName(), which
            // create() and deleteTable() use.
            return TableValues("options", rows)
        }
    }

    override fun create() {
        database().execSQL("CREATE TABLE ${tableName()} (_id INTEGER PRIMARY KEY,option_item_id TEXT,variant_reference TEXT,shade_references TEXT,c_string_1 TEXT,c_string_2 TEXT,c_string_3 TEXT,c_string_4 TEXT,c_string_5 TEXT,c_number_1 REAL,c_number_2 REAL,c_number_3 REAL,c_number_4 REAL,c_number_5 REAL,price REAL,ecotax REAL,reference TEXT,name TEXT,url TEXT )")
        database().execSQL(OptionTable.optionItemIndex)
    }

    /**
     * With drop the table is removed with DROP TABLE IF EXISTS, so create() must run before the
     * next insert; otherwise the table is kept and delete is called on it.
     */
    override fun deleteTable(drop: Boolean) {
        when {
            drop -> database().execSQL("DROP TABLE IF EXISTS ${tableName()}")
            else -> database().delete(tableName(), null)
        }
    }
}
