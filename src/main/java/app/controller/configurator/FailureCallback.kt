/*
 * Routes a request failure back to the component chain reached through the launcher, which then
 * handles the exception.
 */
package app.controller.configurator

import app.sdk.dispatch.callback.FailureListener

internal class FailureCallback internal constructor(private val parent: OperationLauncher) :
    FailureListener {
    override fun onFailed(exception: Exception) {
        parent.parent.owner.source.owner.withComponent(FailureHandler(exception))
    }

    /**
     * The handler calls handleFailure on the chain reached through parent rather than on the owner
     * it is given.
     */
    private inner class FailureHandler internal constructor(private val exception: Exception) :
        (AppComponent) -> Unit {
        override fun invoke(owner: AppComponent) {
            parent.parent.owner.source.owner.handleFailure(exception)
        }
    }
}
