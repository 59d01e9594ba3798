package app.controller.configurator

import com.google.common.base.Optional
import com.talrerel.quadenix.core.model.interfaces.parts.FurniturePart
import com.talrerel.quadenix.core.model.interfaces.parts.PartInstance
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.runtime.PartChooserItem
import com.talrerel.quadenix.core.model.objects.runtime.search.SearchItem
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.targets.ConfigurableTarget
import com.talrerel.quadenix.core.model.objects.server.BasePart
import com.talrerel.quadenix.core.model.objects.server.Photo
import com.talrerel.quadenix.core.model.objects.server.ShadeCategory
import com.talrerel.quadenix.visualization.gdxengine.scene.parts.loading.PartKind
import io.reactivex.Maybe
import io.reactivex.Single
import java.math.BigDecimal

/**
 * What the part choosers ask of the configurator: the sections of a chooser (shades by zone group,
 * accessories by location, themes), their items and selection, and applying an item.
 */
interface ConfiguratorHelper {
    fun bindWithController(controller: ConfiguratorControllerImpl)
    fun reset()
    fun configurationForShades(info: PartLoadingInfo, configuration: Configuration): Maybe<ChooserConfiguration>
    fun configurationForAccessories(info: PartLoadingInfo, configuration: Configuration): Maybe<ChooserConfiguration>
    fun configurationForThemes(partLoadingInfo: PartLoadingInfo): Maybe<ChooserConfiguration>
    fun itemsAsShades(
        chooserConfiguration: ChooserConfiguration, configuration: Configuration,
        surfaceToFill: Optional<BigDecimal>, isSearchEnabled: Boolean
    ): Single<ChooserResults>
    fun itemsAsAccessories(chooserConfiguration: ChooserConfiguration, configuration: Configuration): Single<ChooserResults>
    fun itemsAsTheme(chooserConfiguration: ChooserConfiguration): Single<ChooserResults>
    fun itemCountAsShades(chooserConfiguration: ChooserConfiguration, configuration: Configuration): Single<Long>
    fun itemCountAsThemes(chooserConfiguration: ChooserConfiguration): Single<Long>
    fun loadItem(item: PartChooserItem, locations: List<ChooserSection>, configuration: Configuration, applyEverywhere: Boolean?)
    fun loadItem(item: PartChooserItem, locations: List<ChooserSection>, configurations: List<Configuration>, applyEverywhere: Boolean?)
    fun unloadItem(item: PartChooserItem)
    fun onItemReSelected(item: PartChooserItem)
    fun selectedShades(
        chooserConfiguration: ChooserConfiguration, configuration: Configuration, chooserSections: List<ChooserSectionData>
    ): MutableList<PartChooserItem>
    fun selectedAccessories(
        chooserConfiguration: ChooserConfiguration, configuration: Configuration, chooserSections: List<ChooserSectionData>
    ): List<PartChooserItem>
    fun selectedThemes(chooserSections: List<ChooserSectionData>): List<PartChooserItem>
    fun selectedShadeCategories(
        precomputedSelectedShades: Optional<List<PartChooserItem>>, section: ChooserSectionData
    ): List<ChooserCategoryData>
    fun updateDefaultShadeCategoryOf(section: ChooserSectionData)
    fun rotateShade(sectionData: ChooserSectionData, configInstanceId: Long, decrement: Boolean, applyEverywhere: Boolean?)
    fun fillSectionsWithSelectedPartPhoto(
        configuration: Configuration, selectedParts: Collection<PartChooserItem>, sections: List<ChooserSectionData>
    )
    fun configurableTargets(configurationInstanceId: Long): Single<List<ConfigurableTarget<*>>>

    enum class ChooserType { SHADES, ACCESSORIES, THEMES }

    /**
     * What a chooser is opened on: the configurations, the target (the furniture or an accessory)
     * and its kind, the kind of part to choose, and the locations it is restricted to.
     */
    class PartLoadingInfo(
        val type: PartKind,
        val targetType: TargetType,
        val targetObject: Any?,
        val configurationInstanceIds: List<Long>,
        /** The zone or location names the targets are restricted to; empty: all. */
        val targetFilteredLocations: Collection<String> = emptyList(),
        /** The old accessory system's locations: internal id and title. */
        val accessoryLocations: List<com.talrerel.quadenix.core.tools.Pair<Optional<String>, String>> = emptyList(),
        val locationLevel: Long = 0,
        val locationIndex: Long = Configuration.FURNITURE_INSTANCE_ID,
        val targetKind: String = ""
    ) {
        enum class TargetType { STRUCTURE, ACCESSORY, ROOM }

        /** The location names a part must be compatible with. */
        fun locationsForCompatibility(): Collection<String> = targetFilteredLocations
    }

    /**
     * A section of a chooser: its number, the places of the configuration it applies to, its
     * title, and the dressing or assembly it draws from.
     */
    class ChooserSection(
        val number: Int,
        val instances: List<PartInstance>,
        val title: String?,
        val containerId: Optional<Long>,
        val isTheme: Boolean,
        val isSearchResult: Boolean,
        val isHidden: Boolean
    ) {
        val type: ChooserType
            get() = when {
                isTheme -> ChooserType.THEMES
                instances.any { it.location().targets.any { target -> target.internalId != null } } -> ChooserType.ACCESSORIES
                else -> ChooserType.SHADES
            }

        fun isShadeSection() = type == ChooserType.SHADES

        companion object {
            fun forTheme() = ChooserSection(0, emptyList(), null, Optional.absent(), true, false, false)
        }
    }

    /** A chooser's type, what it was opened on, and its sections. */
    class ChooserConfiguration private constructor(
        val type: ChooserType,
        val partLoadingInfo: PartLoadingInfo,
        val sections: List<ChooserSection>,
        val zonesGuidance: String?
    ) {
        companion object {
            fun of(type: ChooserType, info: PartLoadingInfo, sections: List<ChooserSection>, zonesGuidance: String? = null) =
                ChooserConfiguration(type, info, sections, zonesGuidance)
        }
    }

    /**
     * A shade category of a chooser section with its sub-categories and its items; the tree's
     * root has no category.
     */
    class ChooserCategoryData(val category: ShadeCategory? = null) {
        val children: MutableList<ChooserCategoryData> = ArrayList()
        val items: MutableList<PartChooserItem> = ArrayList()

        val isRoot: Boolean
            get() = category == null

        fun hasChildren() = children.isNotEmpty()

        fun addChild(child: ChooserCategoryData) {
            if (child !in children) children.add(child)
        }

        /** Takes the other's sub-categories in place of its own, and its items besides its own. */
        fun absorb(other: ChooserCategoryData) {
            val otherChildren = other.children.toList()
            children.clear()
            children.addAll(otherChildren)
            items.addAll(other.items)
        }

        /** Its items and those of its sub-categories. */
        fun allItems(): List<PartChooserItem> = items + children.flatMap { it.allItems() }
    }

    /**
     * A section's category tree, searched by category id (-2: the shades without a category), for
     * the configurations its chooser was opened on.
     */
    class ChooserCategories(private val roots: List<ChooserCategoryData>, private val configurationIds: List<Long>) :
        List<ChooserCategoryData> by roots {
        fun categoryWithId(id: Long): ChooserCategoryData? = roots.firstNotNullOfOrNull { find(it, id) }

        /** The category a chooser of the configuration shows: the tree's head; none for another configuration. */
        fun categoryFor(configurationId: Long): ChooserCategoryData? = roots.firstOrNull()?.takeIf { configurationId in configurationIds }

        private fun find(data: ChooserCategoryData, id: Long): ChooserCategoryData? =
            if (data.category?.id() == id || (id == NO_CATEGORY && data.category?.id() == NO_CATEGORY)) data
            else data.children.firstNotNullOfOrNull { find(it, id) }

        companion object {
            const val NO_CATEGORY = -2L
        }
    }

    /** A section as a chooser shows it: its header, its category tree and its items. */
    class ChooserSectionData(
        val chooserConfiguration: ChooserConfiguration,
        section: ChooserSection,
        categories: List<ChooserCategoryData>
    ) {
        val chooserSection: Optional<ChooserSection> = Optional.of(section)
        val selectedSection: Optional<ChooserSection>
            get() = chooserSection
        val categories = ChooserCategories(categories, chooserConfiguration.partLoadingInfo.configurationInstanceIds)
        val items: List<PartChooserItem> = categories.flatMap { it.allItems() }
        val header: Optional<Header> =
            if (section.isTheme) Optional.absent() else Optional.of(Header(section.number.toLong(), section.title))
        var defaultShadeCategory: ChooserCategoryData? = null

        /** The section's title line, with the photo of the part chosen in it. */
        class Header(private val sectionNumber: Long, val title: String?) {
            var photo: Optional<Photo> = Optional.absent()
                private set

            fun sectionNumber() = sectionNumber

            fun setPhoto(photo: Optional<Photo>) {
                this.photo = photo
            }
        }
    }

    class ChooserResults(val sectionsData: List<ChooserSectionData>, val searchItems: List<SearchItem>)
}

typealias ChooserSection = ConfiguratorHelper.ChooserSection

typealias ChooserSectionData = ConfiguratorHelper.ChooserSectionData

/** The instance a chooser's part already fills; none for a part of the catalogue. */
internal fun FurniturePart.relationship(): PartInstance? = (this as? BasePart<*>)?.relationshipOrNull()
