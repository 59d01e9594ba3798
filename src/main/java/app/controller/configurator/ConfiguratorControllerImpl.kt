package app.controller.configurator

import com.talrerel.quadenix.core.controller.listeners.ConfiguratorConfigurationListener
import com.talrerel.quadenix.core.controller.states.ConfiguratorState.ItemLoadingProgress
import app.analytics.ConfiguratorSettings
import app.analytics.FeatureFlag
import app.controller.configurator.ConfiguratorHelper.ChooserConfiguration
import app.controller.configurator.ConfiguratorHelper.ChooserSectionData
import app.controller.configurator.ConfiguratorHelper.PartLoadingInfo
import app.sdk.request.Request
import app.sdk.request.operation.RequestOperation
import cart.toolbox.callbacks.BannerOwner
import cart.toolbox.callbacks.TopBannerUpdateAction
import cart.toolbox.callbacks.ConfigurationToolboxTarget
import cart.toolbox.callbacks.ConfiguratorController
import cart.toolbox.callbacks.ControllerUpdateAction
import cart.toolbox.callbacks.FunctionCallable
import cart.toolbox.callbacks.ParentErrorLogger
import cart.toolbox.callbacks.ParentSaveTargetErrorLogger
import cart.toolbox.callbacks.ParentTask
import cart.toolbox.callbacks.ShadeSelectionAction
import cart.toolbox.callbacks.ToolboxVisibilityAction
import cart.toolbox.callbacks.ToolboxOwner
import com.google.common.base.Optional
import com.talrerel.quadenix.core.controller.utils.ConfiguratorNavigation
import com.talrerel.quadenix.core.controller.utils.FurnitureNavigator
import com.talrerel.quadenix.core.controller.utils.SubscriptionHelper
import com.talrerel.quadenix.core.data.CoreModule
import com.talrerel.quadenix.core.datalayer.DataLayer
import com.talrerel.quadenix.core.model.enums.enums_3d.ModelType
import com.talrerel.quadenix.core.model.interfaces.Modifiable
import com.talrerel.quadenix.core.model.interfaces.parts.PartInstance
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.runtime.PartChooserItem
import com.talrerel.quadenix.core.model.objects.runtime.Project
import com.talrerel.quadenix.core.model.objects.runtime.search.SearchItem
import com.talrerel.quadenix.core.model.objects.runtime.search.shades.ShadeSearch
import com.talrerel.quadenix.core.model.objects.runtime.views.TopBannerRecap
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic.TopBannerMode
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.targets.ConfigurableTarget
import com.talrerel.quadenix.core.model.objects.server.Accessory
import com.talrerel.quadenix.core.model.objects.server.AssemblyLocation
import com.talrerel.quadenix.core.model.objects.server.BasePart
import com.talrerel.quadenix.core.model.objects.server.Shade
import com.talrerel.quadenix.core.model.objects.server.ShadeCategory
import com.talrerel.quadenix.core.model.objects.server.Theme
import com.talrerel.quadenix.core.model.objects.server.Zone
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.processors.PublishProcessor
import io.reactivex.schedulers.Schedulers
import quadenix.core.controller.states.ProjectState
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

/**
 * The app's side of a running configurator: the project it shows, loaded from the request that
 * opened it; the parts applied to its configurations; the counts and search items of the part
 * choosers; the toolbox, the top banner and the views they update.
 */
class ConfiguratorControllerImpl(val app: AppComponent) : ConfiguratorController {
    val scene = Scene()
    val helper = ConfiguratorHelperImpl(ConfiguratorHelperPreloadImpl()).also { it.bindWithController(this) }
    private val subscriptions = SubscriptionHelper()
    private val selectionRequests = PublishProcessor.create<Request>()

    /** What the toolbox is opened on, while it is. */
    var toolboxTarget: ConfigurationToolboxTarget? = null
        private set
    var isToolboxShown = false
        private set

    /** The shade categories the banner's category choosers offer: those of the shade chooser open, two or more. */
    var chooserCategories: List<ShadeCategory> = emptyList()
        set(value) {
            field = if (value.size >= 2) value else emptyList()
        }

    private val listeners = CopyOnWriteArrayList<ConfiguratorConfigurationListener>()

    // the app's controller of the running configurator, from its start until close
    init {
        ConfiguratorSettings.current = this
    }

    /** Whether a request was loaded: the next ones load into its project. */
    private var loaded = false

    private val projectState
        get() = app.configuratorState.projectState

    /** The configurations shown and their parts. */
    inner class Scene {
        val configurations = Configurations()

        /** The part of this kind that fills the place of the configuration, if any. */
        @Suppress("UNUSED_PARAMETER")
        fun loadedPart(configInstanceId: Long, location: PartInstance, type: ModelType, includeTheme: Boolean): Optional<out BasePart<*>> {
            val configuration = configurations.withInstanceId(configInstanceId).orNull() ?: return Optional.absent()
            val parts = if (type == ModelType.shade) configuration.shades() else configuration.accessories()
            return Optional.fromNullable(parts[location])
        }

        /** The search of the chooser opened with this info. */
        fun shadeSearch(info: PartLoadingInfo): ShadeSearch = app.components.shadeSearch(ShadeChooser.of(info))
    }

    inner class Configurations {
        fun all(): List<Configuration> = projectState.project.allConfigurations().toList()

        fun withInstanceId(instanceId: Long): Optional<Configuration> = projectState.configuration(instanceId)
    }

    /**
     * Loads what the request asks for: a saved project, or a furniture in a new project (its
     * configuration selected); with none (a restored configurator) the project shown stays; an empty
     * project otherwise. A later request that is not a clean load adds its furniture to the project
     * shown, in the place of the selected configurations when it replaces them. The request's
     * selections go to the destination. An error goes to the
     * request's callback.
     */
    fun load(request: ConfiguratorNavigation.Request?, destination: RequestOperation.Destination, onLoaded: () -> Unit) {
        RequestSubscriber(RequestSubscriber.Source(app, destination, setOf(RequestOperation.Option.ANIMATED)))
            .subscribe(selectionRequests).let { disposable -> subscriptions.add(selectionRequests) { disposable } }
        val loadMode = (request as? ConfiguratorNavigation.Request.FurnitureProject)?.loadMode
        val onTop = loaded && loadMode?.isClean == false
        loaded = true
        val show = { project: Project, furnitureId: Long? ->
            if (onTop) {
                val load = ProjectState().also {
                    it.project = project
                    it.loadMode = loadMode!!
                    if (loadMode.isNegative) it.configurationsToRemove.addAll(projectState.selectedsOrSingle())
                }
                projectState.startLoadFrom(load).endOperationFor(projectState, false)
            } else {
                projectState.clear(false)
                projectState.project = project
                projectState.loadMode = loadMode ?: projectState.loadMode
            }
            projectState.project.allConfigurations().forEach(CoreModule.dataLayer()::fillTargets)
            onLoaded()
            val selected = projectState.project.allConfigurations().filter { it.hasFurniture() && it.furniture().id() == furnitureId }
            select(selected.map { it.instanceId() })
            selected.singleOrNull()?.takeIf { it.useInAppConfig() && ConfiguratorSettings.features().isEnabled(FeatureFlag.ENABLE_CONFIGURATOR_IN_APP_CONFIG) }
                ?.let { openToolbox(ConfigurationToolboxTarget.forInAppConfig(it.instanceId())) }
        }
        when (request) {
            is ConfiguratorNavigation.Request.FurnitureProject -> {
                val saved = request.projectId?.let { DataLayer.projectStorage().projectById(it) }
                when {
                    saved != null -> show(saved, request.furnitureId)
                    request.furnitureId != null -> FurnitureNavigator.loadFurniture(
                        request.furnitureId, Optional.absent(), subscriptions,
                        Consumer { configuration -> show(Project().apply { addConfiguration(configuration) }, request.furnitureId) },
                        request.onError
                    )
                    else -> request.onError.accept(IllegalArgumentException("Nothing to load"))
                }
            }
            is ConfiguratorNavigation.Request.Mode -> {
                app.configuratorState.mode3d = request.mode3d
                show(Project(), null)
            }
            null -> {
                onLoaded()
                select(projectState.selectedConfigurations.toList())
            }
            else -> show(Project(), null)
        }
    }

    /** Selects these configurations; the scene is asked to show them selected. */
    fun select(instanceIds: List<Long>) {
        projectState.selectedConfigurations.clear()
        projectState.selectedConfigurations.addAll(instanceIds)
        selectionRequests.onNext(Request(instanceIds))
        onUpdate(app, false)
    }

    /**
     * Places the item on the configuration: a shade on its section's zones, an accessory on the
     * given places, or a theme, whose shades go to the overridable zones in turn.
     */
    fun applyItem(configInstanceId: Long, item: PartChooserItem, targetIds: List<Long>, instances: List<PartInstance>, applyEverywhere: Boolean?) {
        val configuration = scene.configurations.withInstanceId(configInstanceId).orNull() ?: return
        listeners.forEach { it.onItemLoadingStateChanged(ItemLoadingProgress.LOADING) }
        if (item.type() == PartChooserItem.PartChooserItemType.THEME_ITEM) {
            val theme = item.theme() as Theme
            val zones = zoneInstances(configuration)
            theme.links().takeIf { it.isNotEmpty() }?.let { shades ->
                zones.forEachIndexed { index, zone -> place(configuration, shades[index % shades.size], zone) }
            }
            configuration.setTheme(theme)
        } else {
            val part = item.part() as BasePart<*>
            val places = if (part is Accessory) instances.ifEmpty { item.instances } else shadePlaces(configuration, item, applyEverywhere)
            places.forEach { place(configuration, part, it) }
        }
        app.components.partsManager.update(app.components.configurationGateway.displayed, true, listOf(), listOf(configuration), listOf(), refresh3D = true)
        listeners.forEach { it.onItemLoadingStateChanged(ItemLoadingProgress.LOADED) }
        onUpdate(app, true)
    }

    /** Takes the item's part away from its configuration, or ends the theme of the selected ones. */
    fun unloadItem(item: PartChooserItem) {
        val changed = if (item.type() == PartChooserItem.PartChooserItemType.THEME_ITEM) {
            projectState.selectedsOrSingle().filter { it.themeInstance().theme() == item.theme() }.onEach { it.setTheme(null) }
        } else {
            val part = item.part() as BasePart<*>
            val configuration = part.relationshipOrNull()?.let { part.configuration() } ?: return
            (if (part is Shade) configuration.shades() else configuration.accessories()).remove(part.relationship())
            listOf(configuration)
        }
        app.components.partsManager.update(app.components.configurationGateway.displayed, true, listOf(), changed, listOf(), refresh3D = true)
        onUpdate(app, true)
    }

    /** A chosen item chosen again opens its editor. */
    fun onItemReSelected(item: PartChooserItem) = app.withComponent(AccessoryChooserAction(item))

    fun configurableTargets(configurationInstanceId: Long): Single<List<ConfigurableTarget<*>>> =
        app.withComponent(ConfigurationLoader(listOf(configurationInstanceId)))
            ?.let { helper.preloadTargets(ConfiguratorHelperPreload.Loader { app.errorDisplay?.show(it) }, it) }
            ?: Single.error(IllegalArgumentException("No configuration $configurationInstanceId"))

    /** The search panel of the shades offered on these zones: their tags, then the text field. */
    @Suppress("UNUSED_PARAMETER")
    fun searchItemsForShades(configuration: Configuration, partLoadingInfo: PartLoadingInfo, zoneIds: Set<Long>): List<SearchItem> {
        val shades = shadesFor(configuration, ShadeSearch.ShadeSearchOutput.empty())
        val items = ArrayList<Any?>()
        app.withComponent(SearchItemsBuilder(configuration, CoreModule.dataLayer().tagIdsOfShades(shades.map { it.id() }), ShadeChooser.of(partLoadingInfo), items))
        return items.filterIsInstance<SearchItem>()
    }

    /** The shades the configuration's dressing offers that the search finds. */
    fun shadesFor(configuration: Configuration, search: ShadeSearch.ShadeSearchOutput): List<Shade> {
        val dressingId = configuration.furniture()?.dressingId?.orNull() ?: return emptyList()
        return CoreModule.dataLayer().shadesOfDressing(dressingId, search)
    }

    /** How many shades the chooser's search finds, in each of its sections it applies to. */
    fun itemCountAsShades(chooserConfiguration: ChooserConfiguration, configuration: Configuration): Single<Long> = Single.fromCallable {
        val search = scene.shadeSearch(chooserConfiguration.partLoadingInfo).simplifiedOutput()
        val count = shadesFor(configuration, search).size.toLong()
        chooserConfiguration.sections.filter(SectionMatchPredicate<ConfiguratorHelper.ChooserSection>(search)::test).sumOf { count }
    }.subscribeOn(Schedulers.io())

    /** How many themes of the first configuration's dressing the chooser's search finds. */
    fun itemCountAsThemes(chooserConfiguration: ChooserConfiguration): Single<Long> = Single.fromCallable(FunctionCallable {
        scene.configurations.all().firstOrNull()?.furniture()?.dressingId?.orNull()?.let { dressingId ->
            CoreModule.dataLayer().themeCount(dressingId, scene.shadeSearch(chooserConfiguration.partLoadingInfo).simplifiedOutput())
        } ?: 0L
    }).map { it as Long }.subscribeOn(Schedulers.io())

    /** Turns the shade of the section's zones a step back (decrement) or forth, then updates the views. */
    fun rotateShade(sectionData: ChooserSectionData, configInstanceId: Long, decrement: Boolean, applyEverywhere: Boolean?) {
        app.withComponent(ShadeRotationUpdater(sectionData, configInstanceId, decrement, applyEverywhere)) ?: return
        onUpdate(app, true)
    }

    /** Opens the toolbox on the target: a configuration point, the themes, or the in-app configuration. */
    fun openToolbox(target: ConfigurationToolboxTarget) {
        toolboxTarget = target
        subscriptions.add(ConfigurationToolboxTarget::class) {
            configurableTargets(target.configInstanceId).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ updateTarget(true, target.keepSameView) }, { ParentErrorLogger(ParentTask(this, target.keepSameView)).onError(it as? Exception ?: Exception(it)) })
        }
    }

    fun closeToolbox() = updateTarget(false, false)

    /** Chooses the item in the toolbox: placed on the target's configuration; a failure hides the toolbox. */
    fun chooseInToolbox(item: PartChooserItem, sections: List<ConfiguratorHelper.ChooserSection>) {
        val target = toolboxTarget ?: return
        val configuration = scene.configurations.withInstanceId(target.configInstanceId).orNull() ?: return
        try {
            helper.loadItem(item, sections, configuration, null)
        } catch (e: Exception) {
            ParentSaveTargetErrorLogger(ParentTask(this, target.keepSameView)).onError(e)
        }
    }

    override fun bannerConfiguration(): Configuration? = projectState.selectedOrSingle().orNull()

    override fun updateTarget(shown: Boolean, keepSameView: Boolean) {
        saveTarget(shown, keepSameView)
        app.withComponent(ToolboxVisibilityAction(ToolboxOwner(shown)))
        onUpdate(app, true)
    }

    override fun saveTarget(shown: Boolean, keepSameView: Boolean) {
        isToolboxShown = shown && toolboxTarget != null
        toolboxTarget?.keepSameView = keepSameView
    }

    /** The banner of the configuration shown, then every view, refreshed. */
    override fun onUpdate(app: AppComponent, animate: Boolean) {
        bannerConfiguration()?.let { configuration ->
            val recap = TopBannerRecap(configuration, projectState.project, null, chooserCategories, null, ShadeSelectionAction)
            app.withComponent(TopBannerUpdateAction(BannerOwner(this, ConfiguratorController.bannerRecap(this) != TopBannerMode.NO_BANNER), recap))
        }
        app.withComponent(RefreshAction)
    }

    override fun addListener(listener: ConfiguratorConfigurationListener) {
        listeners.addIfAbsent(listener)
    }

    override fun removeListener(listener: ConfiguratorConfigurationListener) {
        listeners.remove(listener)
    }

    /** Tells the views of a change made elsewhere. */
    fun refresh() = app.withComponent(ControllerUpdateAction(this))

    /** Stops: the choosers lose it, and the app its controller. */
    fun close() {
        subscriptions.clear()
        helper.reset()
        if (ConfiguratorSettings.current === this) ConfiguratorSettings.current = null
    }

    /** The places of the overridable zones of the furniture and its accessories. */
    private fun zoneInstances(configuration: Configuration): List<PartInstance> =
        listOfNotNull(configuration.furniture()).plus(configuration.accessories().values())
            .flatMap { it.overridableTargets(ZONES) }

    /**
     * The zones a shade goes on: those of its item's section, and with apply-everywhere (else the
     * zone's own setting) every zone of the same name.
     */
    private fun shadePlaces(configuration: Configuration, item: PartChooserItem, applyEverywhere: Boolean?): List<PartInstance> {
        val zones = zoneInstances(configuration)
        val chosen = item.instances.ifEmpty { return emptyList() }
        val everywhere = applyEverywhere ?: chosen.any { (configuration.targetForInstance(it, ZONES) as? Zone)?.autoApplyEverywhere() == true }
        if (!everywhere) return chosen
        val names = chosen.mapNotNull { configuration.targetForInstance(it, ZONES)?.toString() }.toSet()
        return zones.filter { configuration.targetForInstance(it, ZONES)?.toString() in names }
    }

    /** A copy of the part, placed on the configuration's place as a new instance. */
    private fun place(configuration: Configuration, part: BasePart<*>, place: PartInstance) {
        val target = configuration.targetForInstance(place, if (part is Shade) ZONES else LOCATIONS)
        val instance = PartInstance.from(Optional.of(partInstanceIds.incrementAndGet()), place.location(), place.compatibility())
        when (val copy = part.copyToPlace()) {
            is Shade -> {
                copy.place(configuration, instance, target as? Zone)
                configuration.shades().put(copy)
            }
            is Accessory -> {
                copy.place(configuration, instance, target as? AssemblyLocation)
                configuration.accessories().put(copy)
            }
        }
    }

    private companion object {
        /** The instance ids of the parts placed. */
        val partInstanceIds = AtomicLong()

        val ZONES = Modifiable.ModifiableType.SHADES
        val LOCATIONS = Modifiable.ModifiableType.ACCESSORIES
    }
}
