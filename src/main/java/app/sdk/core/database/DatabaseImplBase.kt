/*
 * Connects an SQLiteOpenHelper to the app's BaseDatabase and carries out its SQL, queries,
 * inserts, updates and deletes. On construction it registers itself as the holder's database and
 * opens the writable database. Opening can run onCreate, onUpgrade and onOpen, which park the
 * handle they get in temporaryDatabase so that dbInternal routes every statement there until the
 * callback returns. ColumnValues are copied into ContentValues by transferInContentValue before
 * each insert or update.
 */
package app.sdk.core.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.core.database.BaseDatabase
import app.core.database.Database
import app.core.database.DatabaseHolder
import app.database.query.ColumnValues
import app.database.query.QueryCursor
import app.database.query.QueryCursor.ColumnType
import app.database.query.TableValues
import java.math.BigDecimal

open class DatabaseImplBase(internal val pContext: Context, private val baseDatabase: BaseDatabase, databaseName: String, databaseVersion: Int, useConstraints: Boolean) : SQLiteOpenHelper(pContext, databaseName, null, databaseVersion), Database {

    private val mDatabase : SQLiteDatabase
    /**
     * Declared before the init block so it is already assigned when opening calls onOpen, which
     * reads it.
     */
    private val useConstraints : Boolean = useConstraints

    init {
        (baseDatabase as DatabaseHolder).database = this
        // Opening can run the helper callbacks before mDatabase is assigned, so those callbacks
        // cannot use mDatabase.
        mDatabase = writableDatabase
    }

    /**
     * Adds entries to dest by type, in this order: booleans, doubles, ints, floats, longs,
     * strings. ContentValues.put replaces an existing key, so a key present in two maps keeps the
     * later type. For example, "qty" in both ints and strings ends up as the string.
     */
    protected fun transferInContentValue(source: ColumnValues, dest: ContentValues) {
        for (key in source.booleans.keys) {
            dest.put(key, source.booleans[key])
        }
        for (key in source.doubles.keys) {
            dest.put(key, source.doubles[key])
        }
        for (key in source.ints.keys) {
            dest.put(key, source.ints[key])
        }
        for (key in source.floats.keys) {
            dest.put(key, source.floats[key])
        }
        for (key in source.longs.keys) {
            dest.put(key, source.longs[key])
        }
        for (key in source.strings.keys) {
            dest.put(key, source.strings[key])
        }
    }

    override fun execSQL(sqlStatement: String) {
        dbInternal().execSQL(sqlStatement)
    }

    // While a helper callback runs, the database it was given is used instead of mDatabase
    fun dbInternal() : SQLiteDatabase = temporaryDatabase ?: mDatabase

    private var temporaryDatabase : SQLiteDatabase? = null

    /** Runs the action in a transaction, rolled back when it throws. */
    fun runInTransaction(action: () -> Unit) {
        val db = dbInternal()
        db.beginTransaction()
        try {
            action()
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
    // Normal SQLiteOpenHelper methods
    override fun onCreate(db: SQLiteDatabase)
    {
        // Cleared again when the callback returns, so later calls go back to mDatabase.
        temporaryDatabase = db
        baseDatabase.onCreate()
        temporaryDatabase = null
    }

    override fun onOpen(db: SQLiteDatabase) {
        temporaryDatabase = db
        super.onOpen(db)
        if (!db.isReadOnly) {
            if (useConstraints) {
                db.execSQL("PRAGMA foreign_keys=ON")
                db.execSQL("PRAGMA recursive_triggers=ON")
            }
        }
        temporaryDatabase = null
    }

    override fun onUpgrade(db: SQLiteDatabase, old: Int, newVersion: Int) {
        temporaryDatabase = db
        if (baseDatabase.upgrade(old, newVersion))
        {
            // A true result from upgrade rebuilds the schema through onCreate on the same handle.
            // onCreate also clears temporaryDatabase.
            onCreate(db)
        }
        temporaryDatabase = null
    }

    protected class DBResultImpl(database: SQLiteDatabase, sql: String, dataTypes: Array<out ColumnType>, args: Array<String>? = null) : QueryCursor(dataTypes) {

        /**
         * The query runs as soon as the object is built. The caller owns the cursor and must call
         * close.
         */
        override val cursor: Cursor = database.rawQuery(sql, args)

        override public fun close() {
            cursor.close()
        }

        override public fun moveToNext(): Boolean = cursor.moveToNext()

        /**
         * Reads the value as a double first, so the BigDecimal carries its binary expansion. A
         * stored 0.1 becomes 0.1000000000000000055511151231257827…, not 0.1.
         */
        override public fun getBigDecimal(position: Int): BigDecimal? = if (!cursor.isNull(position)) BigDecimal(cursor.getDouble(position)) else null
    }

    // Database methods
    override fun query(sqlQuery: String, vararg dataTypes: ColumnType): QueryCursor = DBResultImpl(dbInternal(), sqlQuery, dataTypes)

    override fun queryWithArgs(sqlQuery: String, args: Array<String>, vararg dataTypes: ColumnType): QueryCursor = DBResultImpl(dbInternal(), sqlQuery, dataTypes, args)

    /**
     * Returns the new row ids in input order, table by table and then row by row. insertOrThrow
     * throws on the first failing row. Earlier rows stay inserted unless the caller wraps the call
     * in runInTransaction.
     */
    override fun insertAll(toInsert: MutableList<TableValues>): MutableList<Long> {
        val result: MutableList<Long> = mutableListOf()
        var lastSuccess: Long
        val dataIterator = toInsert.iterator()
        while (dataIterator.hasNext()) {
            val values = dataIterator.next()
            val tableName = values.tableName
            val rowIterator = values.rows.iterator()
            while (rowIterator.hasNext())
            {
                val row = rowIterator.next()
                var contentValues = ContentValues()
                transferInContentValue(row, contentValues)
                lastSuccess = dbInternal().insertOrThrow(tableName, null, contentValues)
                result.add(lastSuccess)
            }
        }
        return result
    }

    override fun insert(tableName: String, toInsert: ColumnValues): Long {
        val insertedValues = ContentValues()
        transferInContentValue(toInsert, insertedValues)
        return dbInternal().insertOrThrow(tableName, null, insertedValues)
    }

    /**
     * Applies each row's values to every row matching the same where clause, with no bound
     * arguments. The counts are summed, so two entries that match the same 3 rows return 6.
     */
    override fun updateAll(toUpdate: MutableList<TableValues>, where: String): Int {
        var rowsChanged = 0
        val dataIterator = toUpdate.iterator()
        while (dataIterator.hasNext()) {
            val values = dataIterator.next()
            val tableName = values.tableName
            val rowIterator = values.rows.iterator()
            while (rowIterator.hasNext())
            {
                val row = rowIterator.next()
                var contentValues = ContentValues()
                transferInContentValue(row, contentValues)
                rowsChanged += dbInternal().update(tableName, contentValues, where, null)
            }
        }
        return rowsChanged
    }

    /**
     * A null where deletes every row in the table and returns how many were removed.
     */
    override fun delete(tableName: String, where: String?): Int = dbInternal().delete(tableName, where, null)

    override fun deleteWithArgs(tableName: String, where: String, args: Array<String>): Int = dbInternal().delete(tableName, where, args)
}
