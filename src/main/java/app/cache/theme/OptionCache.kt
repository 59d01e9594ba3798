package app.cache.theme

import app.database.schema.tables.OptionTable
import app.ui.factories.CacheManager
import app.database.query.ContentValues2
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

    override fun toInsertList(call: ApiCall, content: Flowable<RowValues>): Flowable<TableValues> = content.map(OptionRowMapper)

    object OptionRowMapper : Function<RowValues, TableValues> {
        override fun apply(option: RowValues): TableValues {
            val building = ContentValues2()
            val list = ArrayList<ContentValues2>()
            val optionAccessor = option.accessor()
            building.put("", option.getLong(""))
            building.put("option_item_id", option.getLong("option_item_id"))
            building.put("variant_reference", option.getString("variant_reference"))
            // List values are stored as "|"-separated text
            building.put("shade_references", option.getString("shade_references")?.split(*charArrayOf())?.joinToString("|") { it.trim() })
            building.put("c_string_1", option.getString("c_string_1")?.split(*charArrayOf())?.joinToString("|") { it.trim() })
            building.put("c_string_2", option.getString("c_string_2")?.split(*charArrayOf())?.joinToString("|") { it.trim() })
            building.put("c_string_3", option.getString("c_string_3")?.split(*charArrayOf())?.joinToString("|") { it.trim() })
            building.put("c_string_4", option.getString("c_string_4")?.split(*charArrayOf())?.joinToString("|") { it.trim() })
            building.put("c_string_5", option.getString("c_string_5")?.split(*charArrayOf())?.joinToString("|") { it.trim() })
            building.put("c_number_1", option.getDouble("c_number_1"))
            building.put("c_number_2", option.getDouble("c_number_2"))
            building.put("c_number_3", option.getDouble("c_number_3"))
            building.put("c_number_4", option.getDouble("c_number_4"))
            building.put("c_number_5", option.getDouble("c_number_5"))
            building.put("price", optionAccessor.getDouble("price"))
            building.put("ecotax", optionAccessor.getDouble("ecotax"))
            building.put("reference", optionAccessor.getString("reference"))
            building.put("name", optionAccessor.getString("name"))
            building.put("url", optionAccessor.getString("url"))
            list.add(building)
            return TableValues("options", list)
        }
    }

    override fun create() {
        database().execSQL("CREATE TABLE ${tableName()} (_id INTEGER PRIMARY KEY,option_item_id TEXT,variant_reference TEXT,shade_references TEXT,c_string_1 TEXT,c_string_2 TEXT,c_string_3 TEXT,c_string_4 TEXT,c_string_5 TEXT,c_number_1 REAL,c_number_2 REAL,c_number_3 REAL,c_number_4 REAL,c_number_5 REAL,price REAL,ecotax REAL,reference TEXT,name TEXT,url TEXT )")
        database().execSQL(OptionTable.optionItemIndex)
    }

    override fun deleteTable(drop: Boolean) {
        when {
            drop -> database().execSQL("DROP TABLE IF EXISTS ${tableName()}")
            else -> database().delete(tableName(), null)
        }
    }
}
