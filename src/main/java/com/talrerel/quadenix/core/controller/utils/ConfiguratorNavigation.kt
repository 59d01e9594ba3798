package com.talrerel.quadenix.core.controller.utils

import app.configurator.ConfiguratorController
import com.google.common.base.Optional
import com.talrerel.quadenix.core.model.enums.enums_3d.Mode3d
import io.reactivex.functions.Consumer
import quadenix.core.controller.states.ProjectState

/**
 * The ways into the configurator: a white page, the project of a furniture, a 3D mode, a capture.
 * Each launches the configurator, which takes the last request from here.
 */
object ConfiguratorNavigation {
    sealed class Request {
        object WhitePage : Request()
        class FurnitureProject(val furnitureId: Long?, val projectId: Long?, val loadMode: ProjectState.LoadMode, val onError: Consumer<Throwable>) : Request()
        class Mode(val mode3d: Mode3d) : Request()
        class Capture(val captureId: Long) : Request()
    }

    var request: Request? = null
        private set

    fun openWhitePage() = launch(Request.WhitePage)

    fun loadProject(subscriptions: SubscriptionHelper, furnitureId: Long?, projectId: Optional<Long>, loadMode: ProjectState.LoadMode, onError: Consumer<Throwable>) {
        launch(Request.FurnitureProject(furnitureId, projectId.orNull(), loadMode, onError))
    }

    fun setMode3d(mode3d: Mode3d) = launch(Request.Mode(mode3d))

    /** A capture of the catalogue, opened in the configurator. */
    fun openCapture(captureId: Long) = launch(Request.Capture(captureId))

    private fun launch(request: Request) {
        this.request = request
        ConfiguratorController.instance().launchConfigurator()
    }
}
