package app.database.query

/**
 * The values of one row to write, by column, in a map per type; a null value writes NULL.
 */
class ColumnValues {
    val booleans = LinkedHashMap<String, Boolean?>()
    val doubles = LinkedHashMap<String, Double?>()
    val ints = LinkedHashMap<String, Int?>()
    val floats = LinkedHashMap<String, Float?>()
    val longs = LinkedHashMap<String, Long?>()
    val strings = LinkedHashMap<String, String?>()

    fun put(key: String, value: Boolean?) = booleans.put(key, value)

    fun put(key: String, value: Double?) = doubles.put(key, value)

    fun put(key: String, value: Int?) = ints.put(key, value)

    fun put(key: String, value: Float?) = floats.put(key, value)

    fun put(key: String, value: Long?) = longs.put(key, value)

    fun put(key: String, value: String?) = strings.put(key, value)

    /** A decimal is written as a double. */
    fun put(key: String, value: java.math.BigDecimal?) = doubles.put(key, value?.toDouble())
}
