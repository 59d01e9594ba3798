/*
 * Adapts ConfiguratorController.update to a function of AppComponent, calling it for owner with
 * false.
 */
package cart.toolbox.callbacks

import app.controller.configurator.AppComponent

class ControllerUpdateAction(val owner: ConfiguratorController) : (AppComponent) -> Unit {
    override fun invoke(app: AppComponent) {
        ConfiguratorController.update(owner, app, false)
    }
}
