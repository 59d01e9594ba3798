package cart.toolbox.callbacks

import app.controller.configurator.AppComponent
import com.talrerel.quadenix.core.controller.listeners.ConfiguratorConfigurationListener
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.runtime.views.TopBannerRecap
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic.TopBannerMode

/**
 * The configurator as its toolbox and its top banner see it.
 */
interface ConfiguratorController {
    /** The configuration the top banner is about, if any. */
    fun bannerConfiguration(): Configuration?

    /** Shows or hides the toolbox on its target, updating the views. */
    fun updateTarget(shown: Boolean, keepSameView: Boolean)

    /** Keeps the toolbox on its target, shown or hidden, without updating the views. */
    fun saveTarget(shown: Boolean, keepSameView: Boolean)

    /** Updates the views after a change of the configurations. */
    fun onUpdate(app: AppComponent, animate: Boolean)

    /** The listener is told of the changes of the configurations. */
    fun addListener(listener: ConfiguratorConfigurationListener)

    fun removeListener(listener: ConfiguratorConfigurationListener)

    companion object {
        /** How the top banner shows for the owner's configuration. */
        fun bannerRecap(owner: ConfiguratorController): TopBannerMode = TopBannerRecap.bannerMode(owner.bannerConfiguration())

        fun update(owner: ConfiguratorController, app: AppComponent, animate: Boolean) = owner.onUpdate(app, animate)
    }
}

/** The configurator whose banner shows, and whether it shows. */
class BannerOwner(val owner: ConfiguratorController, val visible: Boolean)

/** Whether the toolbox shows. */
class ToolboxOwner(val visible: Boolean)

/** A task of the toolbox on its target, for the view it keeps or not. */
class ParentTask(val owner: ConfiguratorController, val keepSameView: Boolean)
