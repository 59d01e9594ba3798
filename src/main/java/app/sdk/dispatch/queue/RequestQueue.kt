package app.sdk.dispatch.queue

import app.sdk.dispatch.callback.FailureListener
import app.sdk.request.operation.RequestOperation
import java.util.concurrent.Executor

/**
 * Operations run one after the other on the executor; each one done goes to the progress listener,
 * and the first that fails stops the queue and goes to the failure listener.
 */
class RequestQueue(private val executor: Executor) {
    private val operations = ArrayList<RequestOperation>()
    var onProgress: ((RequestOperation) -> Unit)? = null
    var onFailure: FailureListener? = null

    fun attach(operation: RequestOperation) {
        operations.add(operation)
    }

    fun start() = executor.execute {
        for (operation in operations) {
            try {
                operation.run()
            } catch (e: Exception) {
                onFailure?.onFailed(e)
                return@execute
            }
            if (operation.notifies) onProgress?.invoke(operation)
        }
    }
}
