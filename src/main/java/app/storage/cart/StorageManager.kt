package app.storage.cart

import android.content.Context
import app.core.database.BaseDatabase
import app.core.database.Database
import app.core.database.DatabaseHolder
import app.sdk.core.database.DatabaseImplBase

/**
 * The user's local database (projects, cart, bookmarks, tags, captures) and its storages, each of
 * which creates its own tables.
 */
class StorageManager private constructor(context: Context) : BaseDatabase, DatabaseHolder {
    override lateinit var database: Database

    val projects = ProjectStorage(this, null)
    val bookmarks = BookmarkStorage(this, null)
    val cart = CartStorage(this, null)
    private val storages = listOf(projects, bookmarks, cart)

    init {
        DatabaseImplBase(context, this, "user_data.db", 1, true)
    }

    override fun onCreate() = storages.forEach(BaseStorage::onCreate)

    override fun upgrade(oldVersion: Int, newVersion: Int): Boolean {
        storages.reversed().forEach(BaseStorage::onDrop)
        return true
    }

    /** Runs the action in a transaction, rolled back when it throws. */
    fun runInTransaction(action: () -> Unit) = (database as DatabaseImplBase).runInTransaction(action)

    companion object {
        lateinit var instance: StorageManager
            private set

        /** Opens the database, once. */
        @JvmStatic
        fun init(context: Context) {
            if (!::instance.isInitialized) instance = StorageManager(context.applicationContext)
        }
    }
}
