package com.talrerel.quadenix.android.activities.controllers

import com.google.common.base.Optional
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase.CatalogVisualization
import com.talrerel.quadenix.android.interfaces.controllers.RecapController
import com.talrerel.quadenix.android.interfaces.controllers.RecapListener
import com.talrerel.quadenix.core.controller.controllers.BaseControllerImpl
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import quadenix.core.controller.states.ProjectState
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The state of a recap screen: the copy of the project state it shows, its configurations with
 * their selection, what it displays and the configuration whose details show; its screens are
 * told of each change.
 */
class RecapControllerImpl(instanceKey: ControllerBase.ControllerInstanceKey) : BaseControllerImpl(instanceKey), RecapController {
    val listeners: MutableList<RecapListener> = CopyOnWriteArrayList()

    /** Set once the recap was set up, for the controller outlives its screens. */
    var initialized = false

    /** The project state the recap shows: a copy, so that its changes stay in the recap. */
    var state: ProjectState? = null

    /** The configurations, each with whether it is selected, in the project's order. */
    val configurations = LinkedHashMap<Configuration, Boolean>()

    var displayMode = RecapController.DisplayMode.EMPTY

    /** The configuration whose details show. */
    var selectedConfiguration: Optional<Configuration> = Optional.absent()

    /** The kind of recap: its key. */
    val controllerType: CatalogVisualization
        get() = instanceKey as CatalogVisualization

    override fun selection(): Map<Configuration, Boolean> = configurations

    fun hasSelection() = configurations.containsValue(true)

    /** The selected configurations, in the project's order. */
    fun selectedConfigurations(): List<Configuration> = configurations.filterValues { it }.keys.toList()

    /** Shows the details of the listed configuration with this instance id; back returns to the list. */
    fun showDetails(instanceId: Long) {
        val configuration = configurations.keys.firstOrNull { it.instanceId() == instanceId } ?: return
        displayMode = RecapController.DisplayMode.DETAILS_FROM_LIST
        selectedConfiguration = Optional.of(configuration)
        notifyChanged()
    }

    /** The screens show the recap again: its content, its total and its buttons. */
    fun notifyChanged() = listeners.forEach {
        it.requestViewUpdate()
        it.requestTotalPriceUpdate()
        it.selectionStateChanged(true)
    }
}
