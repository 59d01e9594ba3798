/*
 * Finds a stored configuration by id and returns null when the gateway has none.
 */
package app.controller.configurator

import com.talrerel.quadenix.core.model.objects.runtime.Configuration

/**
 * At least one id is required, and any ids after the first are ignored.
 */
internal class ConfigurationLoader internal constructor(private val ids: List<Number>) :
        (AppComponent) -> Configuration? {

    // region Implementation -> (AppComponent) -> Configuration?
    override fun invoke(owner: AppComponent): Configuration? =
            owner.components.configurationGateway.findWithId(ids[0].toLong()).orNull()
    // endregion
}
