/*
 * Shows or hides the loading indicator to match each emitted boolean.
 */
package app.controller.configurator

import io.reactivex.functions.Consumer

internal class LoadingIndicatorSwitch<T : Boolean> internal constructor(private val owner: ConfiguratorHelperPreload.Holder) :
    Consumer<T> {
    override fun accept(t: T) {
        owner.owner.loadingIndicator.setShown(t, false)
    }
}
