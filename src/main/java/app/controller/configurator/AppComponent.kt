package app.controller.configurator

import com.talrerel.quadenix.core.controller.states.ConfiguratorState
import com.talrerel.quadenix.core.controller.states.SelectionState

/**
 * The configurator component: its selection and configurator states.
 */
class AppComponent {
    val selectionState = SelectionState()
    val configuratorState = ConfiguratorState()

    fun configurator() = configuratorState
}
