/*
 * For each emitted request, asks the subscriber's source owner to run an OperationLauncher for it.
 */
package app.controller.configurator

import app.sdk.request.Request
import io.reactivex.functions.Consumer

internal class SelectionConsumer<T : Request> internal constructor(val owner: RequestSubscriber) :
    Consumer<T> {
    override fun accept(t: T) {
        owner.source.owner.withComponent(OperationLauncher(this, t))
    }
}
