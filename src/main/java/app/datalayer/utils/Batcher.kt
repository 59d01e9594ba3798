/*
 * Reads rows from a cursor one by one, turns each row into an item and gathers the items in groups
 * of batchSize. Set the cursor and an extractor through the chaining setters, then call batch().
 * batch() drains the cursor and flushes each group either to an emitter or into the list it
 * returns.
 */
package app.datalayer.utils

import app.database.query.QueryCursor as ResultCursor
import com.google.common.base.Optional
import io.reactivex.FlowableEmitter

class Batcher<T> private constructor(private val batchSize: Int) {
    private var dataResult: ResultCursor? = null
    private var extractor: ((ResultCursor) -> T)? = null
    private var optionalExtractor: ((ResultCursor) -> Optional<T>)? = null
    private var extraAction: ((List<T>) -> Any)? = null
    private var addingCondition: ((T) -> Boolean)? = null
    private var subscriber: FlowableEmitter<in T>? = null

    fun setDataResult(dataResult: ResultCursor): Batcher<T> {
        this.dataResult = dataResult
        return this
    }

    fun setExtractor(extractor: (ResultCursor) -> T) =
        this.apply { this.extractor = extractor }

    fun batch(): List<T> {
        val result = ArrayList<T>()
        val currentBatch = ArrayList<T>()
        // The loop stops early only if an emitter is set and cancelled; dataResult must be set
        // first, or the !! throws.
        while (!isInterrupted() && dataResult!!.moveToNext()) {
            // The group is flushed before the next item is added, so a full group goes out only
            // once another row exists; with batchSize 2 and five rows, flushes happen at rows 3
            // and 5 and after the loop.
            if (currentBatch.size >= batchSize) flushBatch(currentBatch, result)
            // The plain extractor takes precedence over the optional one, and a null or absent
            // item is skipped.
            val item = if (extractor != null) extractor!!(dataResult!!) else optionalExtractor!!(dataResult!!).orNull()
            if (item != null) currentBatch.add(item)
        }
        flushBatch(currentBatch, result)

        extraAction = null
        dataResult = null
        extractor = null
        subscriber = null

        return result
    }

    private fun isInterrupted(): Boolean = subscriber?.isCancelled ?: false

    // Sends the batch to the subscriber if there is one, else appends it to the result.
    private fun flushBatch(currentBatch: MutableList<T>, result: ArrayList<T>) {
        extraAction?.invoke(currentBatch)

        // With an emitter, items are sent one by one, filtered by addingCondition, and none of
        // them reach result.
        subscriber.let { subscriber ->
            if (subscriber != null) {
                for (candidate in currentBatch) {
                    if (subscriber.isCancelled) break
                    if (addingCondition == null || addingCondition != null && addingCondition!!.invoke(candidate)) {
                        subscriber.onNext(candidate)
                    }
                }
            } else result.addAll(currentBatch)
        }
        currentBatch.clear()
    }

    companion object {
        fun <T> create(batchSize: Int) = Batcher<T>(batchSize)
    }
}
