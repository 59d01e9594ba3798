/*
 * Shows every view in the component's view holder when the owner is visible and hides each one
 * otherwise; visible is read once per view.
 */
package cart.toolbox.callbacks

import app.controller.configurator.AppComponent

class ToolboxVisibilityAction(private val owner: ToolboxOwner) : (AppComponent) -> Unit {
    override fun invoke(app: AppComponent) {
        val views = app.viewHolder.views
        for (view in views) {
            if (owner.visible) {
                view.show()
            } else {
                view.hide()
            }
        }
    }
}
