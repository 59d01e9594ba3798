/*
 * Base for storage classes that create and drop their own tables and reach the shared database and
 * transactions through a StorageManager.
 */
package app.storage.cart

import app.core.database.Database
import com.talrerel.quadenix.core.datalayer.DataLayer

abstract class BaseStorage(
    val storageManager: StorageManager,
    dataLayerType: DataLayer.DataLayerType?
) {

    abstract fun onCreate()
    abstract fun onDrop()

    /**
     * Passes the action straight to the storage manager, so transaction scope and error handling
     * are whatever StorageManager provides.
     */
    fun runInTransaction(action: () -> Unit) {
        storageManager.runInTransaction(action)
    }

    /**
     * Read from the storage manager on every access rather than cached, so it follows whatever
     * database the manager currently holds.
     */
    val database: Database
        get() = storageManager.database
}
