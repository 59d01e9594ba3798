package app.controller.configurator

import app.sdk.request.Request
import cart.toolbox.callbacks.ErrorLogger
import app.sdk.request.operation.RequestOperation
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable

/** Sends the requests of a stream to their destination, each through the dispatcher. */
class RequestSubscriber(val source: Source) {
    /** Where the requests come from and go to. */
    class Source(val owner: AppComponent, val destination: RequestOperation.Destination, val options: Set<RequestOperation.Option>)

    fun subscribe(requests: Flowable<Request>): Disposable =
        requests.subscribe(SelectionConsumer(this)) { ErrorLogger.onError(it as? Exception ?: Exception(it)) }
}
