package app.database.query

import android.database.Cursor
import java.io.Closeable
import java.math.BigDecimal

/**
 * The rows of a query on an Android cursor, read one after the other; the types say how each
 * column is read.
 */
abstract class QueryCursor(protected val dataTypes: Array<out ColumnType>) : Closeable {

    enum class ColumnType { LONG, INT, STRING, BIG_DECIMAL, BOOLEAN }

    protected abstract val cursor: Cursor

    abstract override fun close()

    abstract fun moveToNext(): Boolean

    abstract fun getBigDecimal(position: Int): BigDecimal?

    /** The column's value; it must not be NULL. */
    fun getLong(position: Int): Long = cursor.getLong(position)

    fun getInt(position: Int): Int = cursor.getInt(position)

    fun getBoolean(position: Int): Boolean = cursor.getInt(position) != 0

    fun getString(position: Int): String? = cursor.getString(position)

    /** The column's value, 0 for NULL. */
    fun asLongOrZero(position: Int): Long = if (cursor.isNull(position)) 0 else cursor.getLong(position)

    fun asIntOrZero(position: Int): Int = if (cursor.isNull(position)) 0 else cursor.getInt(position)
}
