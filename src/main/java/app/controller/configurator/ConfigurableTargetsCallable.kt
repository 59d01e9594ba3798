/*
 * Wraps extraction of a configuration's configurable targets in a Callable, so the list is
 * computed only when call() runs.
 */
package app.controller.configurator

import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.targets.ConfigurableTarget
import java.util.concurrent.Callable

internal class ConfigurableTargetsCallable internal constructor(private val configuration: Configuration) :
    Callable<List<ConfigurableTarget<*>>> {
    override fun call(): List<ConfigurableTarget<*>> {
        // Each call extracts afresh from the held configuration, and no result is cached between
        // calls.
        return ConfigurableTarget.extractConfigurableTargets(configuration, true)
    }
}
