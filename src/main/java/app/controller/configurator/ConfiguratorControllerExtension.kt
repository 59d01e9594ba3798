package app.controller.configurator

import app.analytics.AppHolder

/**
 * A part of the configurator bound to its controller while the configurator runs.
 */
abstract class ConfiguratorControllerExtension {
    var controller: ConfiguratorControllerImpl? = null

    /** Runs the block on the bound controller; null when none is bound. */
    protected fun <T> controllerOp(block: ConfiguratorControllerImpl.() -> T): T? = controller?.block()

    companion object {
        /** The app's state, which the controller's actions run on. */
        fun get(): Any = AppHolder.state()
    }
}
