package com.talrerel.quadenix.android.activities.fragments

import android.content.Context
import androidx.fragment.app.Fragment
import app.analytics.AppHolder
import app.configurator.ConfiguratorController
import app.settings.AppSettings.Value
import com.talrerel.quadenix.android.activities.fragments.Scenario.Kind
import com.talrerel.quadenix.android.activities.fragments.Scenario.Output
import com.google.common.base.Optional
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.vendor.android.sdk.core.SdkStorage
import com.vendor.suite.android.activities.ConfiguratorActivity
import sdk.preferences.Preferences
import java.io.File

/** Nothing to run a scenario on. */
class EmptyResultException : Exception()

/** The debug panel's services, by type: each one made on first ask. */
internal object ScenarioServices {
    private val services = HashMap<Class<*>, Any>()

    fun <T : Any> get(type: Class<T>): T = type.cast(services.getOrPut(type) { type.getDeclaredConstructor().newInstance() })
}

/** The configurations the user has in the configurator. */
class UserCollection {
    /** What the scenarios work on: the configurations shown, and the current one among them. */
    class Current(val all: List<Configuration>, val current: Configuration)

    /** The collection shown now; an [EmptyResultException] when the configurator shows none. */
    fun requestCurrentUserCollection(): Current {
        val projectState = AppHolder.appComponent.configuratorState.projectState
        val all = projectState.project.allConfigurations().toList().ifEmpty { throw EmptyResultException() }
        return Current(all, projectState.selectedOrSingle().or(all.first()))
    }
}

/** The user's Ecolix store: the parts it knows, by their references, are the configurations' possibilities. */
class UserEcolixStore {
    class Store {
        /** The shades of the configuration the store has a reference for: zone and shade, one per possibility. */
        fun possibilities(configuration: Configuration): List<String> =
            configuration.shades().values().filter { it.reference().isNotEmpty() }.map { "${it.parentTarget().orNull() ?: ""}_${it.reference()}" }
    }

    /** The store, when the Ecolix services are on; an [EmptyResultException] otherwise. */
    fun requestUserEcolixStore(): Store =
        if (ConfiguratorController.instance().getBooleanPreference(app.settings.AppSettings.Flag.ENABLE_ECOLIX_APIS)) Store() else throw EmptyResultException()
}

/**
 * A scenario of the debug panel: its outputs, in the folder of its name among the screenshots. A
 * photo is the engine's screenshot of its configurations, a model the engine's export of them, a
 * report a table of lines, detailed or not.
 */
class Scenario(val name: String, val outputs: List<Output>) {
    enum class Kind { PHOTO, MODEL, REPORT }

    class Output(val name: String, val kind: Kind, val configurations: List<Configuration>, val lines: (detailed: Boolean) -> List<String> = { emptyList() })
}

/** The scenarios of the debug panel, on the user's collection: all its configurations, or the current one. */
object ScreenshotatorScenarios {
    /** The key of the panel's "detailed reports" switch. */
    const val DETAILED_REPORTS = "CONFIGURATOR_SCRIPTS_DETAILED_REPORTS"

    private fun UserCollection.Current.of(all: Boolean) = if (all) this.all else listOf(current)

    private fun nameOf(configuration: Configuration) = "${configuration.instanceId()}_${configuration.name()}"

    /** One output of each kind per configuration. */
    private fun each(name: String, kind: Kind, configurations: List<Configuration>) =
        Scenario(name, configurations.map { Output(nameOf(it), kind, listOf(it)) })

    /** One output per part the configurations hold, named after the configuration and the part. */
    private fun perPart(name: String, kind: Kind, configurations: List<Configuration>, parts: (Configuration) -> List<String>) =
        Scenario(name, configurations.flatMap { configuration -> parts(configuration).map { Output("${nameOf(configuration)}_$it", kind, listOf(configuration)) } })

    private fun accessories(configuration: Configuration) = configuration.accessories().values().map { it.reference() }

    private fun firstAccessories(configuration: Configuration) = configuration.accessoriesOnParent(Configuration.FURNITURE_INSTANCE_ID).map { it.reference() }

    private fun themes(configuration: Configuration) = listOfNotNull(configuration.themeInstance().theme()?.name())

    private fun report(name: String, lines: (Boolean) -> List<String>) = Scenario(name, listOf(Output(name, Kind.REPORT, emptyList(), lines)))

    /** Each configuration's parts, the shades then the accessories; detailed, with their names. */
    fun reportPossibilities(collection: UserCollection.Current) = report("reportPossibilities") { detailed ->
        collection.all.flatMap { configuration ->
            (configuration.shades().values() + configuration.accessories().values()).map { part ->
                listOf(nameOf(configuration), part.reference()).plus(if (detailed) listOf(part.name()) else emptyList()).joinToString(";")
            }
        }
    }

    /** Each configuration's furniture; with the dimensions, its size; detailed, with its parts' count. */
    fun reportFurniture(collection: UserCollection.Current, dimensions: Boolean) = report(if (dimensions) "reportDimensions" else "reportFurniture") { detailed ->
        collection.all.map { configuration ->
            val furniture = configuration.furniture()
            listOfNotNull(
                nameOf(configuration), furniture?.reference(),
                furniture?.takeIf { dimensions }?.let { "${it.getXAsString(true)} x ${it.getYAsString(true)} x ${it.getZAsString(true)}" },
                if (detailed) (configuration.shades().size + configuration.accessories().size).toString() else null
            ).joinToString(";")
        }
    }

    /** The Ecolix references of each configuration's parts; detailed, with the shade's name. */
    fun reportEcolix(collection: UserCollection.Current) = report("reportEcolix") { detailed ->
        collection.all.flatMap { configuration ->
            configuration.shades().values().map { listOf(nameOf(configuration), it.reference()).plus(if (detailed) listOf(it.name()) else emptyList()).joinToString(";") }
        }
    }

    fun exportModelsAll(collection: UserCollection.Current) = each("exportModelsAll", Kind.MODEL, collection.all)

    fun exportModelsCurrent(collection: UserCollection.Current) = each("exportModelsCurrent", Kind.MODEL, collection.of(false))

    fun exportModelsAccessoriesAll(collection: UserCollection.Current) = perPart("exportModelsAccessoriesAll", Kind.MODEL, collection.all, ::accessories)

    fun exportModelsAccessoriesCurrent(collection: UserCollection.Current) = perPart("exportModelsAccessoriesCurrent", Kind.MODEL, collection.of(false), ::accessories)

    fun exportModelsFirstAccessoriesAll(collection: UserCollection.Current) = perPart("exportModelsFirstAccessoriesAll", Kind.MODEL, collection.all, ::firstAccessories)

    fun exportModelsFirstAccessoriesCurrent(collection: UserCollection.Current) = perPart("exportModelsFirstAccessoriesCurrent", Kind.MODEL, collection.of(false), ::firstAccessories)

    fun exportModelsPossibilitiesAll(collection: UserCollection.Current, store: UserEcolixStore.Store) = perPart("exportModelsPossibilitiesAll", Kind.MODEL, collection.all, store::possibilities)

    fun exportModelsPossibilitiesCurrent(collection: UserCollection.Current, store: UserEcolixStore.Store) = perPart("exportModelsPossibilitiesCurrent", Kind.MODEL, collection.of(false), store::possibilities)

    /** The whole collection, as one model. */
    fun exportProject(collection: UserCollection.Current) = Scenario("exportProject", listOf(Output("project", Kind.MODEL, collection.all)))

    fun photoAccessoriesAll(collection: UserCollection.Current) = perPart("photoAccessoriesAll", Kind.PHOTO, collection.all, ::accessories)

    fun photoAccessoriesCurrent(collection: UserCollection.Current) = perPart("photoAccessoriesCurrent", Kind.PHOTO, collection.of(false), ::accessories)

    fun photoFirstAccessoriesAll(collection: UserCollection.Current) = perPart("photoFirstAccessoriesAll", Kind.PHOTO, collection.all, ::firstAccessories)

    fun photoFirstAccessoriesCurrent(collection: UserCollection.Current) = perPart("photoFirstAccessoriesCurrent", Kind.PHOTO, collection.of(false), ::firstAccessories)

    fun photoFurnitureAll(collection: UserCollection.Current) = each("photoFurnitureAll", Kind.PHOTO, collection.all)

    fun photoFurnitureCurrent(collection: UserCollection.Current) = each("photoFurnitureCurrent", Kind.PHOTO, collection.of(false))

    fun photoPossibilitiesAll(collection: UserCollection.Current, store: UserEcolixStore.Store) = perPart("photoPossibilitiesAll", Kind.PHOTO, collection.all, store::possibilities)

    fun photoPossibilitiesCurrent(collection: UserCollection.Current, store: UserEcolixStore.Store) = perPart("photoPossibilitiesCurrent", Kind.PHOTO, collection.of(false), store::possibilities)

    fun photoThemesAll(collection: UserCollection.Current) = perPart("photoThemesAll", Kind.PHOTO, collection.all, ::themes)

    fun photoThemesCurrent(collection: UserCollection.Current) = perPart("photoThemesCurrent", Kind.PHOTO, collection.of(false), ::themes)

    /**
     * Runs the scenarios in the configurator: each photo and model shows its configurations in the
     * 3D scene first; the scene shows the collection again after.
     */
    fun run(context: Context, scenarios: List<Scenario>) {
        val activity = context as ConfiguratorActivity
        val controller = ConfiguratorController.instance()
        val detailed = Preferences.instance.getBoolean(context, DETAILED_REPORTS)
        scenarios.forEach { scenario ->
            val folder = File(SdkStorage.getScreenshotsDirectory(context), scenario.name).apply { mkdirs() }
            scenario.outputs.forEach { output ->
                // a report needs no scene: the scene is left as it is
                if (output.kind != Kind.REPORT) activity.scene3D.refresh(output.configurations, emptyList())
                when (output.kind) {
                    Kind.PHOTO -> controller.storeScreenshot(
                        activity.scene3D.screenshot(controller.getNumberPreference(Value.SCREENSHOTATOR_SIZE_WIDTH).toInt(), controller.getNumberPreference(Value.SCREENSHOTATOR_SIZE_HEIGHT).toInt()),
                        Optional.of(scenario.name), output.name, false
                    )
                    Kind.MODEL -> activity.scene3D.export(File(folder, "${output.name}.obj"))
                    Kind.REPORT -> File(folder, "${output.name}.csv").writeText(output.lines(detailed).joinToString("\n"))
                }
            }
        }
        AppHolder.appComponent.view.refresh()
    }
}

/** Runs the scenarios in this fragment's configurator. */
internal fun Fragment.startScenario(scenarios: List<Scenario>) = ScreenshotatorScenarios.run(requireContext(), scenarios)
