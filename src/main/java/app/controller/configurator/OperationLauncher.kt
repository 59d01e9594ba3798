/*
 * Sends a selected request. The request is wrapped in an operation aimed at the source's
 * destination and options, and that operation is placed in a new queue on the shared dispatcher's
 * executor. Failures go to a FailureCallback, and the queue is then added to the dispatcher.
 */
package app.controller.configurator

import app.sdk.dispatch.Dispatcher
import app.sdk.dispatch.queue.RequestQueue
import app.sdk.request.Request
import app.sdk.request.operation.RequestOperation

internal class OperationLauncher internal constructor(val parent: SelectionConsumer<*>, private val request: Request) :
    (AppComponent) -> Unit {

    // region Implementation -> (AppComponent) -> Unit
    override fun invoke(owner: AppComponent) {
        val failureCallback = FailureCallback(this)
        val source = parent.owner.source
        val operation = RequestOperation(request, source.destination, true, source.options)
        val dispatcher = Dispatcher.shared
        // Failures are reported back through the failure callback.
        RequestQueue(dispatcher.executor).apply {
            attach(operation)
            onProgress = null
            onFailure = failureCallback
            dispatcher.queue.add(this)
        }
    }
    // endregion
}
