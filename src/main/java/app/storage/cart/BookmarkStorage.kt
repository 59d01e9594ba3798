/*
 * Keeps a bookmarks table of furniture ids with a single column. Writes and the bulk read are
 * wrapped in RxJava types, so they run only when subscribed, while isInBookmarks queries
 * synchronously on the caller's thread. The table must exist through onCreate before any other
 * method is used.
 */
package app.storage.cart

import app.database.query.ColumnValues
import app.database.query.QueryBuilder
import app.database.query.QueryCursor
import app.database.query.TableValues
import com.talrerel.quadenix.core.datalayer.DataLayer
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers

class BookmarkStorage(
    storageManager: StorageManager,
    dataLayer: DataLayer.DataLayerType?
) : BaseStorage(storageManager, dataLayer) {

    override fun onCreate() {
        // furniture_id is the primary key, so the table holds at most one row per furniture id.
        // The index is created after the table because it refers to it.
        database.execSQL("CREATE TABLE bookmarks (furniture_id INTEGER PRIMARY KEY )")
        database.execSQL("CREATE INDEX bookmarks_furniture_id_idx ON bookmarks(furniture_id ASC)")
    }

    /**
     * IF EXISTS lets this run when the table was never created without failing.
     */
    override fun onDrop() {
        database.execSQL("DROP TABLE IF EXISTS bookmarks")
    }

    /**
     * Deferred by Completable.fromAction until subscribed, and run again on each subscription. Ids
     * are deleted one by one inside a single transaction call, and a deleteion counts as failed
     * only when delete returns a negative value, so an id with no matching row passes.
     */
    fun removeBookmarks(pFurnitureIds: List<Long>): Completable {
        return Completable.fromAction {
            runInTransaction {
                for (furnitureId in pFurnitureIds) {
                    if (database.delete(
                            "bookmarks",
                            QueryBuilder.whereEquals(
                                "bookmarks", "furniture_id",
                                furnitureId
                            )
                        ) < 0
                    ) {
                        // Throwing ends the loop, so later ids are not deleted by this call, and
                        // the Completable signals the exception as an error.
                        throw RuntimeException("Cannot remove from bookmarks : $pFurnitureIds")
                    }
                }
            }
        }
    }

    /**
     * Get the list of all the furniture ids contained in the bookmarks.
     *
     * @return A RX Flowable that emits the furniture ids.
     */
    val bookmarks: Flowable<Long>
        get() {
            // Each read of this property builds a new Flowable and runs a new query, so cache()
            // only shares results among subscribers of the same returned instance. The query runs
            // on the computation scheduler, and BUFFER keeps every id emitted ahead of a slow
            // consumer.
            return Flowable.create<Long>(
                { subscriber ->
                    val builder = QueryBuilder.create(20)
                    builder.select("bookmarks", true, "furniture_id")
                    builder.from("bookmarks")
                    val query: String = builder.toString()
                    // use closes the cursor on every path, including cancellation and errors. A
                    // failure thrown by database.query itself is outside the try, but
                    // Flowable.create still delivers a throw from this lambda as onError.
                    database.query(query, QueryCursor.ColumnType.LONG).use { cursor ->
                        try {
                            // iterate through all of the results until you have gone through
                            while (!subscriber.isCancelled && cursor.moveToNext()) {
                                subscriber.onNext(cursor.getLong(0))
                            }
                            // Skipping onComplete after cancellation avoids signalling a
                            // subscriber that has already stopped listening.
                            if (!subscriber.isCancelled) {
                                subscriber.onComplete()
                            }
                        } catch (e: java.lang.Exception) {
                            subscriber.onError(e)
                        }
                    }
                }, BackpressureStrategy.BUFFER
            ).subscribeOn(Schedulers.computation()).cache()
        }

    /** The bookmarked furniture ids, in one list. */
    fun furnitureIds(): Flowable<List<Long>> = bookmarks.toList().toFlowable()

    /**
     * Returns true as soon as the first matching row exists; moveToNext on an empty result gives
     * false. The cursor is closed by use before the result is returned.
     */
    fun isInBookmarks(pFurnitureId: Long): Boolean {
        val builder = QueryBuilder.create(20)
        builder.select("bookmarks", false, "furniture_id")
        builder.from("bookmarks")
        builder.where("bookmarks", "furniture_id", pFurnitureId)
        return database.query(builder.toString()).use { cursor -> cursor.moveToNext() }
    }

    /**
     * Deferred until subscribed, then all ids are sent in one insertAll call as a single table
     * batch inside one transaction call. One ColumnValues row is built per id, so ids[i] answers
     * to pFurnitureIds[i].
     */
    fun addBookmarks(pFurnitureIds: List<Long>): Completable {
        return Completable.fromAction {
            runInTransaction {
                val valuesList: MutableList<TableValues> = ArrayList()
                val values: MutableList<ColumnValues> = ArrayList()
                for (furnitureId in pFurnitureIds) {
                    val row = ColumnValues()
                    row.put("furniture_id", furnitureId)
                    values.add(row)
                }
                valuesList.add(TableValues("bookmarks", values))
                val ids = database.insertAll(valuesList)
                // Any negative id in the insert results throws and fails the Completable with the
                // whole input list in the message.
                for (insertResult in ids) {
                    if (insertResult < 0) {
                        throw RuntimeException("Cannot add to bookmarks : $pFurnitureIds")
                    }
                }
            }
        }
    }

}
