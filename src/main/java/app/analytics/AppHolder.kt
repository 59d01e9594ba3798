/*
 * Keeps one App of services, built from whatever AppInterface is installed. setImplementation must
 * run before app is read, or the lateinit property throws. Each call builds a new App, which
 * replaces the last one.
 */
package app.analytics

import app.controller.configurator.AppComponent
import app.sdk.core.impl.PlatformImpl
import com.talrerel.quadenix.core.model.application.FileApp
import com.talrerel.quadenix.core.controller.controllers.project.ProjectEditorImpl
import com.talrerel.quadenix.core.model.application.ModelApp
import quadenix.controller.recap.RecapController
import quadenix.controller.recap.RecapControllerImpl

/**
 * Holds the services built from the installed app implementation.
 */
object AppHolder {

    /**
     * Construction calls each of the implementation's four create methods once, in this order; the
     * recap controller and project editor are built directly.
     */
    class App(implementation: AppInterface) {
        val analytics: AnalyticsApp = implementation.createAnalyticsListener()
        val files: FileApp = implementation.createSdkFile()
        val crashReporter: PlatformImpl = implementation.createPlatform()
        val model: ModelApp = implementation.createModelApp()
        val recapController: RecapController = RecapControllerImpl()
        val projectEditor = ProjectEditorImpl()
    }

    lateinit var app: App
        private set

    fun setImplementation(implementation: AppInterface) {
        app = App(implementation)
    }

    /**
     * appComponent is built on its first use, by this property or state(), and does not depend on
     * app.
     */
    val appComponent by lazy { AppComponent() }

    /** The configurator component, holder of the app's state. */
    @JvmStatic
    fun state(): Any = appComponent
}
