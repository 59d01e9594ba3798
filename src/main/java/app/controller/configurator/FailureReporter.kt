/*
 * Shows the message of the AppError built from each received throwable in the holder's error
 * display.
 */
package app.controller.configurator

import app.controller.error.AppError
import io.reactivex.functions.Consumer

internal class FailureReporter<T : Throwable> internal constructor(private val owner: ConfiguratorHelperPreload.Holder) :
    Consumer<T> {
    override fun accept(t: T) {
        owner.errorDisplay.show(AppError.from(t).message)
    }
}
