package com.talrerel.quadenix.core.controller.states

import com.talrerel.quadenix.core.model.enums.enums_3d.Mode3d
import quadenix.core.controller.states.ProjectState

/**
 * State of the configurator: its 3D mode and the project it shows.
 */
class ConfiguratorState {
    var mode3d = Mode3d.VIEWER
    val projectState = ProjectState()
}
