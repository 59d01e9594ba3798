/*
 * Redraws the component's view each time it is run.
 */
package app.controller.configurator

internal object RefreshAction : (AppComponent) -> Unit {
    override fun invoke(owner: AppComponent) {
        owner.view.refresh()
    }
}
