package app.controller.components

import app.controller.configurator.AppComponent
import app.controller.configurator.ShadeChooser
import com.google.common.base.Optional
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.runtime.search.shades.ShadeSearch
import com.talrerel.quadenix.core.tools.Pair
import quadenix.core.controller.states.ProjectState

/**
 * The configurator's components: the configurations of the project shown, what the 3D scene shows
 * of their parts, and the shade search of each chooser.
 */
class ConfiguratorComponents(state: () -> ProjectState) {
    val configurationGateway = ConfigurationGateway(state)
    val partsManager = PartsManager()
    private val searches = HashMap<ShadeChooser, ShadeSearch>()

    fun shadeSearch(chooser: ShadeChooser): ShadeSearch = searches.getOrPut(chooser) { ShadeSearch() }

    class ConfigurationGateway(private val state: () -> ProjectState) {
        fun findWithId(instanceId: Long): Optional<Configuration> = state().configuration(instanceId)

        /** The configurations the 3D scene shows. */
        val displayed: List<Configuration>
            get() = state().project.allConfigurations().toList()
    }

    /**
     * The parts' state in the 3D scene: the turn of the shades on each 3D target; an update goes to
     * the scene's listener.
     */
    class PartsManager : AppComponent.PartsHandler {
        private val rotations = HashMap<Triple<Long, Long, String?>, Float>()

        /** The 3D scene, told of each update: the configurations shown, and those changed. */
        var listener: ((displayed: List<Configuration>, changed: List<Configuration>) -> Unit)? = null

        override fun rotate(configuration: Configuration, targets: List<Pair<out String?, Long>>, angle: Float) {
            targets.forEach { rotations[Triple(configuration.instanceId(), it.second, it.first)] = angle }
        }

        /** How far the shade on the 3D target of the holder is turned, in degrees. */
        fun rotation(configuration: Configuration, holderId: Long, target: String?) =
            rotations[Triple(configuration.instanceId(), holderId, target)] ?: 0f

        @Suppress("UNUSED_PARAMETER")
        fun update(
            displayed: List<Configuration>, animate: Boolean, added: List<Configuration>, updated: List<Configuration>,
            removed: List<Configuration>, refresh3D: Boolean
        ) {
            if (refresh3D) listener?.invoke(displayed, added + updated + removed)
        }
    }
}
