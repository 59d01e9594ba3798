/*
 * Acts as an Rx consumer of a loaded configuration and starts the configurator loading its
 * furniture by id, using the callback's subscriptions.
 */
package com.talrerel.quadenix.android.util

import androidx.fragment.app.FragmentActivity
import com.google.common.base.Optional
import com.talrerel.quadenix.android.runtimeObjects.navigation.catalog.CatalogItem
import com.talrerel.quadenix.core.controller.utils.ConfiguratorNavigation
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import io.reactivex.functions.Consumer
import quadenix.core.controller.states.ProjectState

/** Opens a loaded furniture's configuration as the mode says, in a project when one is given. */
class FurnitureOpener(
    val activity: FragmentActivity,
    private val mode: CatalogItem.OpenMode,
    private val callback: FurnitureLoadCallback,
    private val projectId: Long?
) : Consumer<Configuration> {
    /**
     * Only the furniture's id is passed on, with the project id wrapped as an Optional that is
     * absent when none was given, in the CLEAN_LOAD_CONFIG mode.
     */
    override fun accept(configuration: Configuration) {
        when (mode) {
            // Failures reach the callback's onError through an ErrorForwarder.
            CatalogItem.OpenMode.VISUALIZE -> ConfiguratorNavigation.loadProject(
                callback.subscriptions, configuration.furniture().id(), Optional.fromNullable(projectId),
                ProjectState.LoadMode.CLEAN_LOAD_CONFIG, ErrorForwarder(callback.onError)
            )
        }
    }
}
