package app.controller.configurator

import app.controller.components.ConfiguratorComponents
import app.controller.error.AppError
import cart.toolbox.callbacks.ViewsRefresher
import com.talrerel.quadenix.android.activities.fragments.BaseFragment
import app.configurator.ConfiguratorController
import com.talrerel.quadenix.core.controller.controllers.BaseControllerImpl
import com.talrerel.quadenix.core.controller.listeners.ConfiguratorInputsListener
import com.talrerel.quadenix.core.controller.reporting.CrashReport
import com.talrerel.quadenix.core.controller.states.ConfiguratorState
import com.talrerel.quadenix.core.controller.states.SelectionState
import com.talrerel.quadenix.core.model.enums.project.EnvironmentType
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.runtime.views.TopBannerRecap
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic.TopBannerMode
import com.talrerel.quadenix.core.model.objects.server.Accessory
import com.talrerel.quadenix.core.tools.Pair
import com.talrerel.quadenix.core.tools.tools_3d.Point2D
import com.talrerel.quadenix.core.tools.tools_3d.PointF
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The configurator component: its selection and configurator states, its components and views,
 * the listeners of its commands and its camera. It is ready while a configurator runs.
 */
class AppComponent : BaseControllerImpl() {
    val selectionState = SelectionState()
    val configuratorState = ConfiguratorState()

    /** The configurations shown, the parts' 3D state and the shade searches. */
    val components = ConfiguratorComponents { configuratorState.projectState }

    /** The configurator's views: the 3D view, the top banner, the toolbox. */
    val viewHolder = ViewHolder()

    /** The views as one: refreshing it refreshes each. */
    val view: ViewHolder
        get() = viewHolder

    /** The screens refreshed with the views. */
    val refreshListeners: MutableList<BaseFragment<*>> = CopyOnWriteArrayList()

    /** Where the configurator's errors show, while one runs. */
    var errorDisplay: ConfiguratorHelperPreload.ErrorDisplay? = null

    private val inputListeners: MutableList<ConfiguratorInputsListener> = CopyOnWriteArrayList()

    /** The white page's camera. */
    val cameraComponent = CameraComponent()

    override val isReady: Boolean
        get() = ConfiguratorController.instance().isConfiguratorReady()

    fun configurator() = configuratorState

    fun register(listener: ConfiguratorInputsListener) {
        if (listener !in inputListeners) inputListeners.add(listener)
    }

    fun unregister(listener: ConfiguratorInputsListener) {
        inputListeners.remove(listener)
    }

    /** A command of the configurator, to the screens that carry it out. */
    fun onInput(input: ConfiguratorInputsListener.Inputs) {
        inputListeners.forEach { it.onInput(input) }
    }

    fun addRefreshListener(screen: BaseFragment<*>) {
        if (screen !in refreshListeners) refreshListeners.add(screen)
    }

    fun removeRefreshListener(screen: BaseFragment<*>) {
        refreshListeners.remove(screen)
    }

    /** Runs the action on this state. */
    fun <T> withComponent(action: (AppComponent) -> T): T = action(this)

    /** A failed request is reported, and shown. */
    fun handleFailure(exception: Exception) {
        CrashReport.of(exception).event.send()
        errorDisplay?.show(AppError.from(exception).message)
    }

    /** Opens the accessory editor on the accessory of the configuration: it becomes the selected one. */
    @Suppress("UNUSED_PARAMETER")
    fun openAccessory(configInstanceId: Long, accessory: Accessory, animate: Boolean) {
        configuratorState.projectState.selectedAccessoryInfo = Pair(configInstanceId, accessory.idAsParent())
        view.refresh()
    }

    /** Turns the shades on 3D targets, each named with the instance id of its holder. */
    interface PartsHandler {
        fun rotate(configuration: Configuration, targets: List<Pair<out String?, Long>>, angle: Float)
    }

    /** A view of the configurator. */
    interface ConfiguratorView {
        /** Shows the banner of the configuration in this mode, or hides it. */
        fun updateTopBanner(mode: TopBannerMode, hidden: Boolean, recap: TopBannerRecap)

        fun show()

        fun hide()

        fun refresh()
    }

    inner class ViewHolder {
        val views: MutableList<ConfiguratorView> = CopyOnWriteArrayList()

        fun refresh() {
            ViewsRefresher(this@AppComponent).invoke()
            refreshListeners.forEach { it.refreshContent() }
        }
    }

    inner class CameraComponent {
        val cameraController = CameraController()
    }

    /**
     * Takes the white page's photos: a photo saved becomes the project's white-page draft, with
     * the intrinsics of the camera that took it.
     */
    inner class CameraController {
        /** Whether a photo was received and is being saved. */
        var isSavingPicture = false
            private set

        fun notifyPictureReceived() {
            isSavingPicture = true
            view.refresh()
        }

        fun takePicture(file: File, maxCameraResolution: Point2D, focalLength: PointF, sensorSize: PointF) {
            isSavingPicture = false
            val environment = configuratorState.projectState.project.environment()
            environment.whitePageDraft().set(file.path, maxCameraResolution, focalLength, sensorSize)
            environment.setType(EnvironmentType.WHITEPAGE_DRAFT)
            view.refresh()
        }
    }
}
