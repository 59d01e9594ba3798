/*
 * Builds the part chooser for shades, accessories and themes, and applies what the user picks
 * through the configurator controller. First a configurationFor* method turns a PartLoadingInfo
 * into numbered ChooserSections of target part instances. Then itemsAs* fills each section with
 * items and a category tree, and convertItems packs the sections with search items into
 * ChooserResults. The selected* methods find which items are currently loaded, and loadItem
 * applies a new choice. bindWithController must run first; most work goes through controllerOp,
 * and its null fallbacks (empty, zero or error results) cover a missing controller.
 */
package app.controller.configurator

import app.controller.configurator.ConfiguratorHelper.ChooserCategories
import app.controller.configurator.ConfiguratorHelper.ChooserCategoryData
import app.controller.configurator.ConfiguratorHelper.ChooserConfiguration
import app.controller.configurator.ConfiguratorHelper.ChooserResults
import app.controller.configurator.ConfiguratorHelper.ChooserSection
import app.controller.configurator.ConfiguratorHelper.ChooserSectionData
import app.controller.configurator.ConfiguratorHelper.ChooserType
import app.controller.configurator.ConfiguratorHelper.PartLoadingInfo
import com.google.common.base.Optional
import app.analytics.Analytics
import app.analytics.ConfiguratorSettings
import app.analytics.FeatureFlag
import com.talrerel.quadenix.core.data.CoreModule
import com.talrerel.quadenix.core.model.enums.enums_3d.ModelType
import com.talrerel.quadenix.core.model.interfaces.Modifiable
import com.talrerel.quadenix.core.model.interfaces.parts.FurniturePart
import com.talrerel.quadenix.core.model.interfaces.parts.PartInstance
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.runtime.PartChooserItem
import com.talrerel.quadenix.core.model.objects.runtime.search.SearchItem
import com.talrerel.quadenix.core.model.objects.runtime.search.shades.ShadeSearch
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.targets.ConfigurableTarget
import com.talrerel.quadenix.core.model.objects.server.AssemblyLocation
import com.talrerel.quadenix.core.model.objects.server.BasePart
import com.talrerel.quadenix.core.model.objects.server.Photo
import com.talrerel.quadenix.core.model.objects.server.Shade
import com.talrerel.quadenix.core.model.objects.server.ShadeCategory
import com.talrerel.quadenix.core.model.objects.server.Theme
import com.talrerel.quadenix.core.model.objects.server.Zone
import com.talrerel.quadenix.core.tools.ArrayTools
import com.talrerel.quadenix.core.tools.Pair
import com.talrerel.quadenix.visualization.gdxengine.scene.parts.loading.PartKind
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.LinkedHashSet

/**
 * Implements ConfiguratorHelper itself and hands every ConfiguratorHelperPreload call to
 * preloadImplementation, which must share the same controller (see bindWithController and reset).
 */
class ConfiguratorHelperImpl(
    private val preloadImplementation: ConfiguratorHelperPreloadImpl
) : ConfiguratorControllerExtension(), ConfiguratorHelper, ConfiguratorHelperPreload by preloadImplementation {
    /**
     * Sets the controller on both this helper and the preload implementation, so delegated preload
     * calls and helper calls reach the same controller.
     */
    override fun bindWithController(controller: ConfiguratorControllerImpl) {
        this.controller = controller
        preloadImplementation.controller = controller
    }

    override fun unloadItem(item: PartChooserItem) {
        // Inside controllerOp the receiver is the controller, so this.unloadItem is the
        // controller's method, not a recursive call.
        controllerOp { this.unloadItem(item) }
    }

    override fun configurationForShades(
        info: PartLoadingInfo,
        configuration: Configuration
    ): Maybe<ChooserConfiguration> {
        // Without a dressing id no shade chooser can be built, so the result completes empty
        // instead of failing.
        val dressingId = configuration.furniture().dressingId
        if (!dressingId.isPresent) {
            return Maybe.empty()
        }

        val dressingCategoryId = configuration.furniture().dressingId.get()
        // Only ACCESSORY and STRUCTURE targets are supported; any other target type throws at call
        // time, not as an error inside the returned Maybe.
        return when (info.targetType) {
            PartLoadingInfo.TargetType.ACCESSORY, PartLoadingInfo.TargetType.STRUCTURE -> {
                // Only SHADE loads narrow the lookup to the compatible locations; every other kind
                // passes an empty vararg to overridableTargets.
                val targetsToUse = if (info.type == PartKind.SHADE)
                    ArrayTools.toStringArray(info.locationsForCompatibility())
                else
                    arrayOf<String>()
                val targets = ArrayList<PartInstance>()
                targets.addAll(
                    (info.targetObject as Modifiable).overridableTargets(
                        Modifiable.ModifiableType.SHADES,
                        *targetsToUse
                    )
                )
                // Groups the shade targets by zone; each group later becomes one chooser section
                // with a title and its instances.
                val filteredTargets = Zone.filterOverridableTargets(targets, info.targetFilteredLocations)
                val parentLocation = (info.targetObject as Modifiable).parentLocation()
                // Null when the target has no parent location or that location gives no guidance.
                val zonesGuidance: String? = if (parentLocation.isPresent)
                    parentLocation.get().zonesGuidance().orNull()
                else
                    null

                // Emits one section per group, numbered in iteration order from 0: three zone
                // groups give sections 0, 1 and 2, each tagged with the dressing id. toList then
                // gathers them into a single ChooserConfiguration.
                Flowable.create(FlowableOnSubscribe<ChooserSection> { emitter ->
                    var sectionNumber = 0
                    for ((title, instances) in filteredTargets) {
                        emitter.onNext(
                            ChooserSection(
                                sectionNumber++,
                                instances,
                                title,
                                Optional.of(dressingCategoryId),
                                false, false, false
                            )
                        )
                    }
                    emitter.onComplete()
                }, BackpressureStrategy.BUFFER)
                    .toList()
                    .map { chooserSections ->
                        ChooserConfiguration.of(ChooserType.SHADES, info, chooserSections, zonesGuidance)
                    }
                    .toMaybe()
            }

            else -> throw IllegalArgumentException("Cannot load shades for the given target : " + info.targetType)
        }
    }

    /**
     * Mirrors bindWithController by clearing both controller references; after this the
     * controllerOp fallbacks apply.
     */
    override fun reset() {
        controller = null

        preloadImplementation.controller = null
    }

    override fun configurableTargets(configurationInstanceId: Long): Single<List<ConfigurableTarget<*>>> {
        // Without a controller the caller gets an error Single instead of null.
        val rawSingle = controllerOp { this.configurableTargets(configurationInstanceId) }
            ?: Single.error<List<ConfigurableTarget<*>>>(IllegalStateException("No controller available"))
        // Only subscription moves to the computation scheduler; the controllerOp call above
        // already ran on the calling thread.
        return rawSingle.subscribeOn(Schedulers.computation())
    }

    /**
     * Logs the choice to analytics, runs a type-specific preparation step, then has the controller
     * apply the item. Unsupported part or item types throw inside controllerOp.
     */
    override fun loadItem(
        item: PartChooserItem,
        locations: List<ChooserSection>,
        configuration: Configuration,
        applyEverywhere: Boolean?
    ) {
        controllerOp {
            // Shades and themes keep these empty lists; only accessories fill in target ids and
            // instances.
            var associatedData = Pair<List<Long>, List<PartInstance>>(emptyList(), emptyList())

            Analytics.itemChoosed(configuration.furniture(), item)

            when (item.type()) {
                PartChooserItem.PartChooserItemType.PART_ITEM -> {
                    when (item.part().partType()) {
                        // Accessories first clear or collect their target locations and return the
                        // ids and instances that applyItem receives.
                        ModelType.accessory ->
                            associatedData = beforeNewAccessoryLoading(locations, item, configuration)

                        // Shades only update the configuration's theme instance; they pass no
                        // associated data.
                        ModelType.shade ->
                            beforeNewShadeLoading(item, configuration)

                        else -> throw IllegalArgumentException("Unsupported part type " + item.part()
                            .partType())
                    }
                    applyItem(
                        configuration.instanceId(),
                        item,
                        associatedData.first,
                        associatedData.second,
                        applyEverywhere
                    )
                }

                PartChooserItem.PartChooserItemType.THEME_ITEM -> {
                    applyItem(
                        configuration.instanceId(),
                        item,
                        associatedData.first,
                        associatedData.second,
                        applyEverywhere
                    )
                }

                else -> throw IllegalArgumentException("Unsupported item type " + item.type())
            }
        }
    }

    /**
     * Each configuration goes through the single-configuration loadItem, so analytics fires once
     * per configuration. An exception stops the loop, and configurations already handled keep the
     * item.
     */
    override fun loadItem(
        item: PartChooserItem,
        locations: List<ChooserSection>,
        configurations: List<Configuration>,
        applyEverywhere: Boolean?
    ) {
        for (configuration in configurations) {
            loadItem(item, locations, configuration, applyEverywhere)
        }
    }

    override fun onItemReSelected(item: PartChooserItem) {
        // Forwards the reselection to the controller.
        controllerOp { this.onItemReSelected(item) }
    }

    /**
     * Applies the accessory to the assembly theme instance, then walks every instance of every
     * section. It skips only the instance equal to the accessory's own relationship, and collects
     * the compatibility target id and the instance of each other one, duplicates kept. Example:
     * sections [a, b] and [c], with b equal to the relationship, give the ids of a and c and the
     * instances [a, c].
     */
    private fun beforeNewAccessoryLoading(
        locations: List<ChooserSection>,
        accessoryItem: PartChooserItem,
        configuration: Configuration
    ): Pair<List<Long>, List<PartInstance>> {
        // applyPart runs even when locations is empty; its boolean decides whether each collected
        // location's accessory target is cleared below.
        val assemblyRequireShadeClear = configuration.assemblyThemeInstance().applyPart(
            accessoryItem.part()
        )
        val targetedFurnitureLocations = ArrayList<Long>()
        val targetedLocations: MutableList<PartInstance> = ArrayList<PartInstance>()
        for (section in locations) {
            for (loadedInstance in section.instances) {
                if (accessoryItem.part().relationship() != loadedInstance) {
                    if (assemblyRequireShadeClear) {
                        configuration.assemblyThemeInstance()
                            .clearTarget(
                                Modifiable.ModifiableType.ACCESSORIES,
                                loadedInstance
                            )
                    }
                    targetedFurnitureLocations.add(
                        loadedInstance.compatibility().targetId
                    )
                    targetedLocations.add(loadedInstance)
                }
            }
        }
        return Pair<List<Long>, List<PartInstance>>(
            targetedFurnitureLocations,
            targetedLocations
        )
    }

    /**
     * Applies the shade to the configuration's theme instance; the result of applyPart is not
     * used.
     */
    private fun beforeNewShadeLoading(shadeItem: PartChooserItem, configuration: Configuration) {
        configuration.themeInstance().applyPart(
            shadeItem.part()
        )
    }

    /**
     * Two paths chosen by the furniture's accessory config. The new system groups the target's
     * overridable accessory targets by assembly location. The old system builds one section per
     * accessoryLocations entry. Only the new path rejects a target type.
     */
    override fun configurationForAccessories(
        info: PartLoadingInfo,
        configuration: Configuration
    ): Maybe<ChooserConfiguration> {
        if (configuration.furniture().accessoryConfig().useNewSystem) {
            // The assembly id must be present on this path, since get() is called unchecked.
            val assemblyId = configuration.furniture().assemblyId().get()
            return when (info.targetType) {
                PartLoadingInfo.TargetType.ACCESSORY, PartLoadingInfo.TargetType.STRUCTURE -> {
                    val targets = ArrayList<PartInstance>()
                    targets.addAll(
                        (info.targetObject as Modifiable).overridableTargets(
                            Modifiable.ModifiableType.ACCESSORIES,
                            *ArrayTools.toStringArray(info.locationsForCompatibility())
                        )
                    )
                    val filteredTargets =
                        AssemblyLocation.filterOverridableTargets(targets, info.targetFilteredLocations)

                    // Same numbering as the shade sections, 0 upward in group order, but each
                    // section carries the assembly id.
                    Flowable.create(FlowableOnSubscribe<ChooserSection> { emitter ->
                        var sectionNumber = 0
                        for ((title, instances) in filteredTargets) {
                            emitter.onNext(
                                ChooserSection(
                                    sectionNumber++,
                                    instances,
                                    title,
                                    Optional.of(assemblyId),
                                    false, false, false
                                )
                            )
                        }
                        emitter.onComplete()
                    }, BackpressureStrategy.BUFFER)
                        .toList()
                        .map { chooserSections -> ChooserConfiguration.of(ChooserType.ACCESSORIES, info, chooserSections) }
                        .toMaybe()
                }

                else -> throw IllegalArgumentException("Unsuported target type : " + info.targetType)
            }
        }

        // Old system: each entry gives a section holding a single partial instance one level below
        // the loading info's level, at the same index. Example: entries (x, "Top") and (y, "Side")
        // give section 0 titled "Top" and section 1 titled "Side", with no category id.
        val locationData: MutableList<ChooserSection> = ArrayList<ChooserSection>()
        var sectionNumber = 0
        for (locationInfo in info.accessoryLocations) {
            locationData.add(
                ChooserSection(
                    sectionNumber,
                    listOf(
                        PartInstance.oldAccessorySystemPartial(
                            PartInstance.PartLocation(
                                info.locationLevel + 1L,
                                info.locationIndex,
                                PartInstance.PartTarget.fromAsList(
                                    info.targetKind,
                                    locationInfo.first
                                )
                            )
                        )
                    ),
                    locationInfo.second,
                    Optional.absent(),
                    false, false, false
                )
            )
            sectionNumber++
        }
        return Maybe.just(
            ChooserConfiguration.of(
                ChooserType.ACCESSORIES, info, locationData
            )
        )
    }

    /**
     * Accessory sections get no categories and no search items; each section is paired with a
     * fresh empty category list.
     */
    override fun itemsAsAccessories(
        chooserConfiguration: ChooserConfiguration,
        configuration: Configuration
    ): Single<ChooserResults> {
        // cache() lets the zipWith and concatMap subscriptions share one pass over the sections.
        val sectionObservable = Flowable.fromIterable(chooserConfiguration.sections).cache()
        // concatMap emits exactly one empty list per section, so the zip pairs every section with
        // its own list, in order.
        val filteredItems = sectionObservable
            .zipWith(sectionObservable.concatMap { _: ChooserSection ->
                Flowable.just<MutableList<ChooserCategoryData>>(ArrayList<ChooserCategoryData>())
            }) { section: ChooserSection, categories: MutableList<ChooserCategoryData> ->
                ItemToConvert().apply {
                    this.section = section
                    this.categories = categories
                }
            }
            .toList()
            .flatMapPublisher { items: List<ItemToConvert> -> Flowable.fromIterable(items) }
        // The search provider ignores the instances and returns an empty list.
        return convertItems(chooserConfiguration, filteredItems) { emptyList() }
    }

    /**
     * Checks every instance of every section for a loaded shade. With no ChooserSectionData for
     * that section number, it builds a fresh item. Otherwise it picks the section's existing items
     * with the shade's id. Several instances can add several items, even for the same shade. The
     * result is empty when controllerOp does not run.
     */
    override fun selectedShades(
        chooserConfiguration: ChooserConfiguration,
        configuration: Configuration,
        chooserSections: List<ChooserSectionData>
    ): MutableList<PartChooserItem> {
        val selectedShades: MutableList<PartChooserItem> = ArrayList<PartChooserItem>()

        controllerOp {
            val sectionsDataByNumber = sectionsDataByNumber(chooserSections)
            for (section in chooserConfiguration.sections) {
                for (location in section.instances) {
                    val shade = scene.loadedPart(
                        configuration.instanceId(),
                        location,
                        ModelType.shade,
                        true
                    )
                    if (shade.isPresent) {
                        // Keys come from sectionsDataByNumber, so data without a chooser section
                        // is found under 0.
                        val sectionData = sectionsDataByNumber[section.number]
                        if (sectionData == null) {
                            selectedShades.add(
                                PartChooserItem(section.number, shade.get())
                            )
                        } else {
                            selectedShades.addAll(
                                findSelectedItem(
                                    sectionData,
                                    shade.get().id()
                                )
                            )
                        }
                    }
                }
            }
        }

        return selectedShades
    }

    /**
     * Lists dressing themes for the first configuration of the scene in one theme section with a
     * single category. The search items are derived from that section's instance target ids. With
     * no configurations it returns empty results.
     */
    override fun itemsAsTheme(chooserConfiguration: ChooserConfiguration): Single<ChooserResults> {
        return controllerOp {
            val assemblyConfigurations: List<Configuration> = scene.configurations.all()
            if (assemblyConfigurations.isEmpty()) {
                Single.just(ChooserResults(ArrayList<ChooserSectionData>(), ArrayList<SearchItem>()))
            } else {
                val configuration = assemblyConfigurations[0]
                // Themes without a price are kept for rooms, or when the HIDE_THEME_WITHOUT_PRICE
                // flag is off. Example: not a room and flag on gives false, so only themes with
                // hasPrice() remain.
                val showThemesWithoutPrice = configuration.isRoom || !ConfiguratorSettings.features().isEnabled(
                    FeatureFlag.HIDE_THEME_WITHOUT_PRICE
                )
                val shadeSearch = scene.shadeSearch(chooserConfiguration.partLoadingInfo).simplifiedOutput()
                // Every theme item uses section number 0.
                val filteredItems = CoreModule.dataLayer().dressingThemes(configuration, shadeSearch)
                    .map { theme: Theme -> PartChooserItem(0, theme) }
                    .filter { item: PartChooserItem -> showThemesWithoutPrice || item.theme().hasPrice() }
                    .toList()
                    .toFlowable()
                    .map { items: List<PartChooserItem> ->
                        ItemToConvert().apply {
                            section = ChooserSection.forTheme()
                            // All themes go flat into one category, which is the only entry of the
                            // list.
                            categories = mutableListOf(ChooserCategoryData().apply { this.items.addAll(items) })
                        }
                    }
                convertItems(chooserConfiguration, filteredItems) { partInstances ->
                    this@ConfiguratorHelperImpl.searchItemsForShades(
                        configuration,
                        chooserConfiguration.partLoadingInfo,
                        partInstances.map { it.compatibility().targetId }.toSet()
                    )
                }
            }
        } ?: Single.error<ChooserResults>(IllegalStateException("Controller not available"))
    }

    /**
     * A theme counts as selected only when every configuration in the scene has the same theme,
     * compared with equals. With no configurations nothing is selected. Example: themes T, T, U
     * stop the loop at U and return nothing.
     */
    override fun selectedThemes(chooserSections: List<ChooserSectionData>): List<PartChooserItem> {
        val chooserItems: MutableList<PartChooserItem> = ArrayList<PartChooserItem>()

        controllerOp {
            val assemblyConfigurations: List<Configuration> = scene.configurations.all()
            val sectionsDataByNumber = sectionsDataByNumber(chooserSections)
            var theme: Theme? = null
            if (!assemblyConfigurations.isEmpty()) {
                for (i in assemblyConfigurations.indices) {
                    val configuration = assemblyConfigurations[i]
                    if (i == 0) {
                        theme = configuration.themeInstance().theme()
                    } else {
                        // themes differ between configurations: nothing is selected
                        if (theme != configuration.themeInstance().theme()) {
                            theme = null
                            break
                        }
                    }
                }
            }
            if (theme != null) {
                // Theme data is looked up under 0, where sectionsDataByNumber also puts data
                // without a chooser section.
                val sectionData = sectionsDataByNumber[0]
                if (sectionData == null) {
                    chooserItems.add(PartChooserItem(0, theme))
                } else {
                    chooserItems.addAll(findSelectedItem(sectionData, theme.id()))
                }
            }
        }

        return chooserItems
    }

    /**
     * At the head, it reduces the list to exactly one root. Only the first entry is kept; when
     * that entry is not a root, a new root absorbs it, and an empty list gets a fresh root. Below
     * the head, a category with exactly one child absorbs the last node of the chain of single
     * first children, then recursion continues into the resulting children.
     */
    internal fun cleanCategoryTree(categories: MutableList<ChooserCategoryData>, isTreeHead: Boolean) {
        if (isTreeHead) {
            fun newRoot(): ChooserCategoryData = ChooserCategoryData()

            var mergedRoot: ChooserCategoryData? = categories.firstOrNull()

            if (mergedRoot != null) {
                if (!mergedRoot.isRoot) {
                    val root = ChooserCategoryData()
                    root.absorb(mergedRoot)
                    mergedRoot = root
                }
            } else {
                mergedRoot = newRoot()
            }

            // Entries after the first are dropped here.
            categories.clear()
            categories.add(mergedRoot)

            if (mergedRoot.hasChildren()) {
                cleanCategoryTree(mergedRoot.children, false)
            }

            return
        }

        for (category in categories) {
            if (!category.hasChildren()) {
                continue
            }

            // skip chains of single children
            var firstChild = category.children.firstOrNull()

            // Follows first children while each has exactly one child. Example: A has child B, B
            // has child C, C has children D and E; the walk stops at C, and since A has one child,
            // A absorbs C.
            while (firstChild != null && firstChild.children.size == 1) {
                firstChild = firstChild.children.first()
            }

            // With two or more children nothing is absorbed; the walk above has no effect in that
            // case.
            if (firstChild != null && category.children.size == 1) {
                category.absorb(firstChild)
            }

            if (category.hasChildren()) {
                cleanCategoryTree(category.children, false)
            }
        }
    }

    /**
     * Returns the items for at most one accessory, the first one loaded when walking sections and
     * instances in order. With no ChooserSectionData for its section number, a fresh item is
     * built; otherwise the matching existing items are used.
     */
    override fun selectedAccessories(
        chooserConfiguration: ChooserConfiguration,
        configuration: Configuration,
        chooserSections: List<ChooserSectionData>
    ): List<PartChooserItem> {
        val selectedAccessories: MutableList<PartChooserItem> = ArrayList<PartChooserItem>()

        controllerOp {
            val sectionsDataByNumber = sectionsDataByNumber(chooserSections)
            // Holds the last lookup, so the outer check after the inner loop knows whether an
            // accessory was found.
            var accessory: Optional<*> = Optional.absent<Any>()
            for (section in chooserConfiguration.sections) {
                for (location in section.instances) {
                    accessory = scene.loadedPart(
                        configuration.instanceId(),
                        location,
                        ModelType.accessory,
                        true
                    )
                    if (!accessory.isPresent) {
                        continue
                    }
                    val sectionData = sectionsDataByNumber[section.number]
                    if (sectionData == null) {
                        selectedAccessories.add(
                            PartChooserItem(section.number, accessory.get() as BasePart)
                        )
                    } else {
                        selectedAccessories.addAll(
                            findSelectedItem(
                                sectionData,
                                (accessory.get() as BasePart).id()
                            )
                        )
                    }
                    // Stops at the first loaded accessory in the section; the outer check then
                    // ends the whole search.
                    break
                }
                // only the first loaded accessory is selected
                if (accessory.isPresent) {
                    break
                }
            }
        }

        return selectedAccessories
    }

    /**
     * Public wrapper that copies the controller's search items into a new list; the list stays
     * empty without a controller. The search providers of the itemsAs* methods call it through
     * this@ConfiguratorHelperImpl.
     */
    fun searchItemsForShades(
        configuration: Configuration,
        partLoadingInfo: PartLoadingInfo,
        shadeIds: Set<Long>
    ): MutableList<SearchItem> {
        val items: MutableList<SearchItem> = ArrayList<SearchItem>()

        controllerOp {
            items.addAll(this.searchItemsForShades(configuration, partLoadingInfo, shadeIds))
        }

        return items
    }

    override fun itemCountAsShades(
        chooserConfiguration: ChooserConfiguration,
        configuration: Configuration
    ): Single<Long> {
        // Falls back to a count of 0, whereas itemCountAsThemes falls back to an error.
        return controllerOp { this.itemCountAsShades(chooserConfiguration, configuration) }
            ?: Single.just(0L)
    }

    /**
     * Builds one section of shade items per non-empty section, each with its category tree. The
     * search items are derived from the target ids of every kept section's instances.
     */
    override fun itemsAsShades(
        chooserConfiguration: ChooserConfiguration,
        configuration: Configuration,
        surfaceToFill: Optional<BigDecimal>,
        isSearchEnabled: Boolean
    ): Single<ChooserResults> {
        return controllerOp {
            // With search disabled, an empty search output is passed to every category lookup.
            val shadeSearch = if (isSearchEnabled) {
                scene.shadeSearch(chooserConfiguration.partLoadingInfo).simplifiedOutput()
            } else {
                ShadeSearch.ShadeSearchOutput.empty()
            }
            // Sections without instances are dropped before the categories are built; cache()
            // shares this filtered stream between concatMap and zipWith.
            val locationDataObservable = Flowable.fromIterable(chooserConfiguration.sections)
                .filter { section: ChooserSection -> section.instances.isNotEmpty() }
                .cache()
            val sectionCategories = locationDataObservable.concatMap { section: ChooserSection ->
                Flowable.just(shadeCategoriesOf(section, configuration, shadeSearch))
            }
            val showThemesWithoutPrice = configuration.isRoom || !ConfiguratorSettings.features().isEnabled(
                FeatureFlag.HIDE_THEME_WITHOUT_PRICE
            )
            val filteredItems = locationDataObservable
                .zipWith(sectionCategories) { section: ChooserSection, categories: MutableList<ChooserCategoryData> ->
                    ItemToConvert().apply {
                        this.section = section
                        this.categories = categories
                    }
                }
                .toList()
                .flatMapPublisher { items: List<ItemToConvert> ->
                    Flowable.fromIterable(items.filter { showThemesWithoutPrice || it.categories.isNotEmpty() })
                }
            convertItems(chooserConfiguration, filteredItems) { partInstances ->
                this@ConfiguratorHelperImpl.searchItemsForShades(
                    configuration,
                    chooserConfiguration.partLoadingInfo,
                    partInstances.map { it.compatibility().targetId }.toSet()
                )
            }
        } ?: Single.error<ChooserResults>(IllegalStateException("No controller available"))
    }

    /**
     * Returns the node for a category, building it and its ancestors at most once. allCategories
     * memoizes by id, and each new node is added as a child of its parent's node. Parentless nodes
     * go to topCategories, and nodes first met as a direct category go to leafCategories. Example:
     * C with parent P gives C as leaf, P as top and C as P's child; a second shade in C returns
     * the same C without adding it twice.
     */
    private fun processCategory(
        shadeCategory: ShadeCategory,
        isParent: Boolean,
        allCategories: MutableMap<Long, ChooserCategoryData>,
        leafCategories: MutableMap<Long, ChooserCategoryData>,
        topCategories: MutableMap<Long, ChooserCategoryData>
    ): ChooserCategoryData {
        // An existing node is returned without touching the leaf or top maps, so a category's leaf
        // status depends only on how it was first reached.
        val existingData: ChooserCategoryData? = allCategories[shadeCategory.id()]
        if (existingData != null) {
            return existingData
        }

        val currentData = ChooserCategoryData(shadeCategory)

        allCategories[shadeCategory.id()] = currentData

        if (!isParent) {
            leafCategories[shadeCategory.id()] = currentData
        }

        if (shadeCategory.parent().isPresent) {
            processCategory(
                shadeCategory.parent().get(), true, allCategories, leafCategories, topCategories
            ).addChild(currentData)
        } else {
            topCategories[shadeCategory.id()] = currentData
        }

        return currentData
    }

    /**
     * The category tree of the shades offered on the section's zones that the search finds: one
     * root, holding the shades without a category; empty when no shade is found.
     */
    private fun shadeCategoriesOf(
        section: ChooserSection,
        configuration: Configuration,
        search: ShadeSearch.ShadeSearchOutput
    ): MutableList<ChooserCategoryData> {
        // The lookup takes only the configuration and search, so every section sees the same shade
        // list. Without a controller it is empty and the section gets no categories.
        val shades = controllerOp { shadesFor(configuration, search) } ?: emptyList()
        if (shades.isEmpty()) {
            return ArrayList()
        }
        val allCategories = LinkedHashMap<Long, ChooserCategoryData>()
        val leafCategories = LinkedHashMap<Long, ChooserCategoryData>()
        val topCategories = LinkedHashMap<Long, ChooserCategoryData>()
        val root = ChooserCategoryData()
        for (shade in shades) {
            // Each item carries the section's number and instances, which tie the shade to this
            // section's targets.
            val item = PartChooserItem(section.number, shade).apply { instances = section.instances }
            // Uncategorised shades sit directly in the root; a shade in several categories is
            // added to each of them.
            if (shade.shadeCategories().isEmpty()) {
                root.items.add(item)
            }
            for (shadeCategory in shade.shadeCategories()) {
                processCategory(shadeCategory, false, allCategories, leafCategories, topCategories).items.add(item)
            }
        }
        // Only top-level nodes are attached; deeper ones are already linked beneath them by
        // processCategory.
        filterShades(topCategories).forEach(root::addChild)
        // Collapses single-child chains before the tree is returned.
        return mutableListOf(root).also { cleanCategoryTree(it, true) }
    }

    private fun filterShades(input: Map<Long, ChooserCategoryData>): Collection<ChooserCategoryData> {
        // Passes the top categories through unchanged when a controller is bound; without one, the
        // root gets no child categories.
        return controllerOp { input.values } ?: emptyList()
    }

    /**
     * Returns the category nodes of this section that hold its selected shades, including every
     * ancestor. It uses the precomputed selection when given, otherwise recomputes it for the
     * first configuration of the loading info. Returns empty without a chooser section, a
     * configuration id or a matching configuration.
     */
    override fun selectedShadeCategories(
        precomputedSelectedShades: Optional<List<PartChooserItem>>,
        section: ChooserSectionData
    ): List<ChooserCategoryData> {
        if (!section.chooserSection.isPresent) {
            return emptyList()
        }

        val sectionInfo = section.chooserSection.get()
        val selectedCategories: MutableList<ChooserCategoryData> = ArrayList<ChooserCategoryData>()

        val selectedItems: List<PartChooserItem> = if (precomputedSelectedShades.isPresent) {
            precomputedSelectedShades.get()
        } else {
            val instanceIds = section.chooserConfiguration.partLoadingInfo.configurationInstanceIds
            if (instanceIds.isEmpty()) {
                return emptyList()
            }

            val sectionConfiguration = controllerOp {
                scene.configurations.withInstanceId(instanceIds[0]).orNull()
            } ?: return emptyList()

            selectedShades(
                section.chooserConfiguration,
                sectionConfiguration,
                listOf(section)
            )
        }

        // The selection can span several sections, so only items numbered like this section count.
        val itemsFromSection = selectedItems.filter { item ->
            item.sectionNumber() == sectionInfo.number.toLong()
        }
        // Example: a selected shade in C whose parent is P gives ids C then P; an uncategorised
        // shade gives NO_CATEGORY. Ids with no node in the section's tree are skipped.
        val categoryIds = allCategoriesOf(itemsFromSection, true)[sectionInfo.number]
        if (categoryIds != null) {
            for (categoryId in categoryIds) {
                val category = section.categories.categoryWithId(categoryId)
                if (category != null) {
                    selectedCategories.add(category)
                }
            }
        }

        return selectedCategories
    }

    override fun rotateShade(
        sectionData: ChooserSectionData,
        configInstanceId: Long,
        decrement: Boolean,
        applyEverywhere: Boolean?
    ) {
        // Other chooser types are ignored silently.
        if (sectionData.chooserConfiguration.type != ChooserType.SHADES) {
            return
        }

        controllerOp { this.rotateShade(sectionData, configInstanceId, decrement, applyEverywhere) }
    }

    /**
     * Single-section form of updateDefaultShadeCategoryOfSections.
     */
    override fun updateDefaultShadeCategoryOf(section: ChooserSectionData) {
        updateDefaultShadeCategoryOfSections(section.chooserConfiguration, listOf(section))
    }

    /**
     * Always exactly one theme section, so the Maybe is never empty.
     */
    override fun configurationForThemes(partLoadingInfo: PartLoadingInfo): Maybe<ChooserConfiguration> {
        return Maybe.just(
            ChooserConfiguration.of(
                ChooserType.THEMES, partLoadingInfo, listOf(ChooserSection.forTheme())
            )
        )
    }

    override fun itemCountAsThemes(chooserConfiguration: ChooserConfiguration): Single<Long> {
        // Unlike itemCountAsShades, a missing controller yields an error.
        return controllerOp { this.itemCountAsThemes(chooserConfiguration) }
            ?: Single.error<Long>(IllegalStateException("Controller not available"))
    }

    /**
     * Sets each section header's photo from the part selected for that header's section number. A
     * header with no selected part gets an absent photo, clearing any earlier one. Sections
     * without a header are skipped.
     */
    override fun fillSectionsWithSelectedPartPhoto(
        configuration: Configuration,
        selectedParts: Collection<PartChooserItem>,
        sections: List<ChooserSectionData>
    ) {
        val partsBySection = LinkedHashMap<Long, FurniturePart>()
        for (selectedItem in selectedParts) {
            // With two selected items in the same section, the later one wins.
            partsBySection[selectedItem.sectionNumber()] = selectedItem.part()
        }

        for (section in sections) {
            if (section.header.isPresent) {
                val header = section.header.get()
                val selectedPart = partsBySection[header.sectionNumber()]
                header.setPhoto(if (selectedPart == null) Optional.absent<Photo>() else selectedPart.photo())
            }
        }
    }

    /**
     * Collects every ItemToConvert into one ChooserSectionData each, in order. It gathers all
     * their instances, duplicates kept, and calls searchProvider once with them when the Single
     * runs.
     */
    private fun convertItems(
        chooserConfiguration: ChooserConfiguration,
        filteredItems: Flowable<ItemToConvert>,
        searchProvider: (List<PartInstance>) -> List<SearchItem>
    ): Single<ChooserResults> {
        return filteredItems.toList().map { items ->
            val sectionsData = ArrayList<ChooserSectionData>()
            val partInstances = ArrayList<PartInstance>()
            for (item in items) {
                sectionsData.add(ChooserSectionData(chooserConfiguration, item.section, item.categories))
                partInstances.addAll(item.section.instances)
            }
            ChooserResults(sectionsData, searchProvider(partInstances))
        }
    }

    /**
     * Maps each section number to the category ids of its selected shade items; non-shade items
     * add nothing. With includeParents every ancestor id is added after its category. Example: a
     * shade in C with parent P gives {C} without parents and {C, P} with them.
     */
    private fun allCategoriesOf(
        items: List<PartChooserItem>,
        includeParents: Boolean
    ): Map<Int, Set<Long>> {
        val categoriesBySection: MutableMap<Int, MutableSet<Long>> = LinkedHashMap<Int, MutableSet<Long>>()
        for (item in items) {
            if (item.type() == PartChooserItem.PartChooserItemType.PART_ITEM &&
                item.part().partType() == ModelType.shade
            ) {
                // Section numbers are Long on items but Int keys here, hence toInt().
                val categoryIds = categoriesBySection.getOrPut(item.sectionNumber().toInt()) {
                    LinkedHashSet<Long>()
                }
                val shade = item.part() as Shade
                if (shade.shadeCategories().isEmpty()) {
                    // -2 stands for a shade without any category
                    categoryIds.add(ChooserCategories.NO_CATEGORY)
                    continue
                }
                for (shadeCategory in shade.shadeCategories()) {
                    categoryIds.add(shadeCategory.id())
                    if (includeParents) {
                        var parent = shadeCategory.parent()
                        while (parent.isPresent) {
                            categoryIds.add(parent.get().id())
                            parent = parent.get().parent()
                        }
                    }
                }
            }
        }

        return categoriesBySection
    }

    /**
     * Matches part items by part id and theme items by theme id; other item types never match.
     * Every match is returned, so the list can be empty or hold several items.
     */
    private fun findSelectedItem(sectionData: ChooserSectionData, itemId: Long): MutableList<PartChooserItem> {
        val selectedItems: MutableList<PartChooserItem> = ArrayList<PartChooserItem>()
        for (item in sectionData.items) {
            when (item.type()) {
                PartChooserItem.PartChooserItemType.PART_ITEM ->
                    if (item.part().id() == itemId) {
                        selectedItems.add(item)
                    }

                PartChooserItem.PartChooserItemType.THEME_ITEM ->
                    if (item.theme().id() == itemId) {
                        selectedItems.add(item)
                    }

                else -> {
                }
            }
        }
        return selectedItems
    }

    /**
     * Indexes section data by chooser section number; data without a chooser section goes under 0.
     * When two entries share a key, the later one replaces the earlier.
     */
    private fun sectionsDataByNumber(
        sections: List<ChooserSectionData>
    ): Map<Int, ChooserSectionData> {
        val sectionsByNumber: MutableMap<Int, ChooserSectionData> = LinkedHashMap<Int, ChooserSectionData>()
        for (sectionData in sections) {
            if (sectionData.chooserSection.isPresent) {
                sectionsByNumber[sectionData.chooserSection.get().number] = sectionData
            } else {
                sectionsByNumber[0] = sectionData
            }
        }

        return sectionsByNumber
    }

    /**
     * Sets each section's defaultShadeCategory to the first category found in its tree. It tries
     * the categories of the section's selected items first, then the furniture's default shade
     * category. Every section is overwritten, with null when nothing matches. The configuration
     * comes from the controller held by ConfiguratorSettings, which must be a
     * ConfiguratorControllerImpl.
     */
    private fun updateDefaultShadeCategoryOfSections(
        chooserConfiguration: ChooserConfiguration,
        sections: List<ChooserSectionData>
    ) {
        if (!CoreModule.settings().configurator().enableDefaultShadeCategory) // Feature flag deactivated
        {
            return
        }

        var configuration: Optional<Configuration> = Optional.absent()
        val partLoadingInfo = chooserConfiguration.partLoadingInfo
        val shadeCategoryAlreadyAssigned: Map<Int, Set<Long>>?
        if (!partLoadingInfo.configurationInstanceIds.isEmpty()) {
            configuration =
                (ConfiguratorSettings.controller() as ConfiguratorControllerImpl).scene.configurations
                    .withInstanceId(
                        partLoadingInfo.configurationInstanceIds[0]
                    )
        }

        if (configuration.isPresent) {
            val selectedItems = when (chooserConfiguration.type) {
                // Accessory and theme selections contain no shade items, so allCategoriesOf yields
                // an empty map and those sections fall back to the furniture default.
                ChooserType.ACCESSORIES -> this.selectedAccessories(
                    chooserConfiguration,
                    configuration.get(), emptyList()
                )

                ChooserType.SHADES -> this.selectedShades(
                    chooserConfiguration,
                    configuration.get(),
                    sections
                )

                ChooserType.THEMES -> this.selectedThemes(emptyList())
                else -> throw IllegalArgumentException(
                    "Unsupported configuration type : " + chooserConfiguration.type
                )
            }
            // Parents are left out, so a selected shade's own category is preferred over its
            // ancestors.
            shadeCategoryAlreadyAssigned = this.allCategoriesOf(selectedItems, false)
        } else {
            shadeCategoryAlreadyAssigned = null
        }

        for (section in sections) {
            var defaultShadeCategoryData: ChooserCategoryData? = null
            if (section.chooserSection.isPresent) {
                // The fallback only runs when this is null: a selected uncategorised shade gives
                // {NO_CATEGORY} and blocks the furniture default.
                var categoryIds = if (shadeCategoryAlreadyAssigned != null)
                    shadeCategoryAlreadyAssigned[section.chooserSection.get().number]
                else
                    null

                // no category selected in the section: use the furniture's default shade category
                if (categoryIds == null && configuration.isPresent) {
                    val sectionDefaultShadeCatId =
                        configuration.get().furniture().defaultShadeCategoryId()
                    if (sectionDefaultShadeCatId.isPresent) {
                        categoryIds = setOf(
                            configuration.get().furniture().defaultShadeCategoryId().get()
                        )
                    }
                }

                if (categoryIds != null) {
                    for (id in categoryIds) {
                        defaultShadeCategoryData =
                            section.categories.categoryWithId(id)
                        if (defaultShadeCategoryData != null) {
                            break
                        }
                    }
                }
            }

            // Without a configuration, categoryIds stays null and the default is cleared.
            section.defaultShadeCategory = defaultShadeCategoryData
        }
    }

    /**
     * Mutable pairing of a section with its category list for convertItems.
     */
    class ItemToConvert {
        /**
         * Must be set before convertItems reads it; every builder sets it inside apply.
         */
        lateinit var section: ChooserSection
        var categories: MutableList<ChooserCategoryData> = ArrayList()
    }
}
