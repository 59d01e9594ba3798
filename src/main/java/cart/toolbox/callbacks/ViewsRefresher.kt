/*
 * Calls refresh on each view in the given component's view holder when invoked.
 */
package cart.toolbox.callbacks

import app.controller.configurator.AppComponent

class ViewsRefresher(private val app: AppComponent) : () -> Unit {
    override fun invoke() {
        val views = app.viewHolder.views
        for (view in views) {
            view.refresh()
        }
    }
}
