/*
 * Wraps one configured shade or accessory as a view item and turns it into cart, recap, HTML or
 * mail text. Identical parts can be folded into one item that shows a count. The constructor
 * captures the part's doubled and rotation state and records where it is installed.
 * canBeMergedWith holds the merge rules, and addCount then raises the quantity and adds the merged
 * item's installation place to the shared parents set. The text builders each branch on Usage.
 * leftDistance walks the accessory tree around the furniture's first accessory to rank accessories
 * from left to right.
 */
package com.talrerel.quadenix.core.model.objects.runtime.views.configuration

import com.google.common.base.Joiner
import com.google.common.base.Optional
import com.talrerel.quadenix.core.model.application.Model
import com.talrerel.quadenix.core.model.configuration.ModelConfiguration
import com.talrerel.quadenix.core.model.enums.application.FormatType
import com.talrerel.quadenix.core.model.enums.application.Strings
import com.talrerel.quadenix.core.model.enums.enums_3d.ModelType
import com.talrerel.quadenix.core.model.interfaces.Modifiable
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.runtime.InstanceState
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic.ConfigurationViewItem
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic.ConfigurationViewItem.Usage
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic.ConfigurationViewType
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic.TopBannerMode
import com.talrerel.quadenix.core.model.objects.server.Accessory
import com.talrerel.quadenix.core.model.objects.server.AssemblyLocation
import com.talrerel.quadenix.core.model.objects.server.BasePart
import com.talrerel.quadenix.core.model.objects.server.Photo
import com.talrerel.quadenix.core.model.objects.server.Shade
import com.talrerel.quadenix.core.model.objects.server.ShadeCategory
import com.talrerel.quadenix.core.model.utils.parts.PartsText
import com.talrerel.quadenix.core.tools.ObjectHelper

import app.html.HtmlUtils
import tools.shared.common.core.utils.TextTools

/**
 * Identity for equality and hashing covers part, isDoubled, rotatedBy and quantity, but not the
 * installation names in parents.
 */
class ConfigurationViewPart : ConfigurationViewItem {

    /** If this part is a shade, whether it is a double shade or not. */
    val isDoubled: Boolean
    /** Amount the shade (if it is one) has been rotated by. */
    val rotatedBy: Float
    /**
     * The wrapped part; its partType decides whether this item is a SHADE or an ACCESSORY, and
     * several methods cast it to Shade or Accessory on that basis.
     */
    val part: BasePart<*>
    /** Number of similar parts merged into this one. */
    private var quantity: Int
    /** The names of the places where the merged instances are installed. */
    private val parents: HashSet<String>
    /** Whether names are displayed with their categories. */
    private var partNamesWithCategories = false
    /** Measures how much on the left side a part is by counting its left siblings. */
    val leftDistance: Int by lazy { getLeftDistanceInternal() }

    /**
     * The leak warning is suppressed because addParent(this) runs inside the constructor; part,
     * parents and the super fields must already be set at that point, since addParent reads them.
     */
    @Suppress("LeakingThis")
    constructor(usage: TopBannerMode, part: BasePart<*>, configuration: Configuration) : super(
        if (part.partType() == ModelType.shade) ConfigurationViewType.SHADE else ConfigurationViewType.ACCESSORY,
        usage,
        configuration
    ) {
        this.part = part
        parents = HashSet()
        quantity = 1
        // The parent instance id is used both to read the shade's instance state and, in
        // addParent, to find the holding accessory.
        val parentId = part.relationship().location().parentId
        if (part.partType() == ModelType.shade) {
            // Shades take their doubled flag from the state of their parent instance, not from the
            // shade itself.
            val instanceState: InstanceState = configuration.instanceState(parentId)
            isDoubled = instanceState.isOpaque()
            rotatedBy = configuration.rotationOffset(part as Shade)
        } else {
            isDoubled = false
            rotatedBy = 0f
        }
        // Records this item's own installation place, so parents is filled even when quantity
        // stays at 1, as long as a name was found.
        addParent(this)
    }

    // Misc
    private fun rawNameInternal(): String {
        // Switches to category names only after displayCategoriesInName has been called;
        // name(usage) returns this for every Usage.
        return if (partNamesWithCategories) part.nameWithCategories() else part.name()
    }

    private fun parentAccessory(): Accessory? {
        return configuration.accessoryForInstanceId(part.relationship().location().parentId).orNull()
    }

    /**
     * Installation names are kept in a HashSet, so two merged parts at the same place add one
     * entry while quantity still counts both.
     */
    private fun addParent(child: ConfigurationViewPart) {
        // Records where the given part has been installed.
        val parentName = StringBuilder(20)
        // Both the accessory and the target name below are taken from child.
        val parentAccessory = child.parentAccessory()
        if (parentAccessory != null) {
            val accessoryName = parentAccessory.name()
            if (accessoryName != null && !accessoryName.isBlank()) {
                parentName.append(accessoryName)
            }
        }

        val targetParent = child.part.parentTarget()
        if (targetParent.isPresent) {
            val holder = child.configuration
                .accessoryForInstanceId(child.part.relationship().location().parentId).orNull()
            val name = targetParent.get().name(child.configuration, holder)
            // Result shape: holder "Shelf" with target "Left" gives "Shelf (Left)"; only a target
            // gives "Left"; only a holder gives "Shelf".
            if (name.isNotEmpty()) {
                val parentNameHasValue = parentName.isNotEmpty()
                if (parentNameHasValue) {
                    parentName.append(" (")
                }
                parentName.append(name)
                if (parentNameHasValue) {
                    parentName.append(")")
                }
            }
        }
        if (parentName.isNotEmpty()) {
            parents.add(parentName.toString())
        }
    }

    /** Increase part count.  */
    fun addCount(child: ConfigurationViewPart) {
        quantity++
        addParent(child)
    }
    /** Whether or not this `ConfigurationViewPart` can be merged with `another`.  */
    fun canBeMergedWith(another: ConfigurationViewPart): Boolean {
        // Checks run in order and the first failing one returns false. Modular accessories on
        // modular furniture never merge. Prices are compared with compareTo rather than equality.
        // Shades also need the same surfaceToFill, and any type other than ACCESSORY or SHADE
        // never merges.
        return when {
            another.type != type -> false
            part.id() != another.part.id() -> false
            part.reference() != another.part.reference() -> false
            part is Accessory && another.part is Accessory
                && configuration.furniture().isModular && (part.isModular || another.part.isModular) -> false
            part.price().compareTo(another.part.price()) != 0 -> false
            isDoubled != another.isDoubled -> false
            rotatedBy != another.rotatedBy -> false
            type == ConfigurationViewType.ACCESSORY -> true
            type == ConfigurationViewType.SHADE -> (part as Shade).surfaceToFill() == (another.part as Shade).surfaceToFill()
            else -> false
        }
    }

    override fun compareToInternal(other: ConfigurationViewItem): Int {
        // Ordering is delegated to comparePartsAndCategories, passing this item's usage.
        return comparePartsAndCategories(usage, this, other)
    }

    /** If this part is a shade, builds an extra view to choose between the given categories.  */
    fun createShadeExtraView(
        chooserCategories: List<ShadeCategory>,
        selectedShadeCategory: ShadeCategory?,
        availableShadesFiller: ((ShadeCategory, Shade) -> Unit)?,
    ): List<ConfigurationViewItem> {
        // Non-shade items and usages without a chooser get an empty list.
        return when {
            type != ConfigurationViewType.SHADE -> listOf()
            else -> {
                val result: ArrayList<ConfigurationViewItem> = arrayListOf()
                val shade = part as Shade
                if (usage.displayShadeCategoryChooser) {
                    var category: ShadeCategory? = null
                    var complementaryCategory: ShadeCategory? = null
                    // Walks the shade's categories including all ancestors and stops at the first
                    // one that appears in chooserCategories. The chooser is always built from
                    // copies of the first two entries of chooserCategories, whichever entry
                    // matched, so that list needs at least two elements. If nothing matches, no
                    // chooser is added.
                    for (shadeCategory in shade.shadeCategoriesWithAllParents()) {
                        if (chooserCategories.contains(shadeCategory)) {
                            // Copy the chooser categories and fill them with the shade.
                            category = chooserCategories[0].copy()
                            complementaryCategory = chooserCategories[1].copy()
                            // Each copy is filled with the shade before the chooser is built; a
                            // null filler leaves the copies as copied.
                            availableShadesFiller?.let {
                                it(category, shade)
                                it(complementaryCategory, shade)
                            }
                            break
                        }
                    }
                    if (category != null && complementaryCategory != null) {
                        result.add(
                            ConfigurationViewCategoryChooser(
                                usage,
                                configuration,
                                shade,
                                category,
                                complementaryCategory,
                                selectedShadeCategory ?: category
                            )
                        )
                    }
                }
                result
            }
        }
    }

    /** Full description of the part, e.g. 'Opaque, rotated 180°, on ...'  */
    fun description(usage: Usage): String {
        // Parts are joined in a fixed order: opaque marker, rotation text, installation places,
        // then the part's own description. Example: a doubled shade rotated by a non-zero angle
        // gives "<opaque text>, <rotation text>" before any further line.
        val description = StringBuilder(50)

        if (isDoubled) {
            description.append(Model.instance().text(Strings.RECAP_OPAQUE))
        }
        if (rotatedBy != 0f) {
            if (description.isNotEmpty()) {
                description.append(", ")
            }
            description.append(PartsText.shadeRotationAsText(rotatedBy))
        }
        if (!ModelConfiguration.hidePartTargets && parents.isNotEmpty()) {
            if (description.isNotEmpty()) {
                HtmlUtils.appendLineBreak(description, usage == Usage.HTML)
            }
            // The when has no else, so Usage has exactly these four values. Cart and recap join
            // the places with ", " and ellipsize to 80 characters. HTML and mail put each place on
            // its own indented " - " line, using <br/> or a newline.
            val formattedParents: String = when (usage) {
                Usage.CART, Usage.RECAP -> TextTools.ellipsize(
                    Joiner.on(", ").join(parents), Model.instance().text(Strings.ELLIPSIZE_SYMBOL), 80, false
                ).toString()
                Usage.HTML, Usage.MAIL -> {
                    val isHTML = usage == Usage.HTML
                    val returnLine = if (isHTML) "<br/>" else "\n"
                    StringBuilder("$returnLine$PART_INDENTATION - ")
                        .append(Joiner.on("$returnLine$PART_INDENTATION - ").join(parents)).toString()
                }
            }
            description.append(ModelConfiguration.capitalizedWithColon(Strings.RECAP_ON)).append(" ").append(formattedParents)
        }
        part.description()?.takeIf { it.isNotEmpty() }?.let {
            if (description.isNotEmpty()) {
                HtmlUtils.appendLineBreak(description, usage == Usage.HTML)
            }
            description.append(it)
        }
        // For HTML and mail the whole description is prefixed with a line break and a space.
        return when (usage) {
            Usage.CART, Usage.RECAP -> description.toString()
            Usage.HTML, Usage.MAIL -> {
                val isHTML = usage == Usage.HTML
                StringBuilder().apply {
                    HtmlUtils.appendLineBreak(this, isHTML)
                    HtmlUtils.appendText(this, " $description", isHTML)
                }.toString()
            }
        }
    }

    /** Display parts' names with their categories. */
    fun displayCategoriesInName() {
        partNamesWithCategories = true
    }

    /** Whether displaying a part price is allowed or not. */
    fun displayPartPrice(): Boolean {
        // A part price needs both the general price permission and a price on the part itself.
        return displayPrice() && part.hasPrice()
    }

    /** Whether displaying any price is allowed or not. */
    fun displayPrice(): Boolean {
        // The global hidePriceDetails flag wins over everything. Otherwise accessories consult the
        // assembly theme instance and shades the theme instance, and a theme with a price hides
        // the part price. The result must also pass the parent's displayPriceInternal.
        return when {
            ModelConfiguration.hidePriceDetails -> false
            else -> {
                val themeAllowsPrice = when (type) {
                    ConfigurationViewType.ACCESSORY -> !configuration
                        .assemblyThemeInstance()
                        .hasThemeWithPrice()
                    ConfigurationViewType.SHADE -> !configuration
                        .themeInstance()
                        .hasThemeWithPrice()
                    else -> true
                }
                super.displayPriceInternal() && themeAllowsPrice
            }
        }
    }

    override fun equalsInternal(other: ConfigurationViewItem): Boolean {
        // The cast throws if other is not a ConfigurationViewPart, so callers must only compare
        // like items. Parts are compared with equals, not by id as in canBeMergedWith.
        val otherPart: ConfigurationViewPart = other as ConfigurationViewPart
        return when {
            part != otherPart.part -> false
            isDoubled != otherPart.isDoubled -> false
            rotatedBy != otherPart.rotatedBy -> false
            else -> quantity == otherPart.quantity
        }
    }

    /** Family of the part, or an empty string.  */
    fun family(): String {
        return part.family().or("")
    }

    fun hasDescription(): Boolean {
        // Mirrors the conditions under which description adds text, in the same order, so callers
        // can skip an empty description.
        return when {
            isDoubled -> true
            rotatedBy != 0.0f -> true
            !ModelConfiguration.hidePartTargets && parents.isNotEmpty() -> true
            else -> part.description().isNullOrEmpty().not()
        }
    }

    /* Whether a part has a valid `Photo` or not. */
    fun hasPhoto(): Boolean {
        return part.photo().isPresent
    }

    /** Whether a part is repeated or not. */
    fun hasQuantity(): Boolean {
        return quantity > 1
    }

    /** Whether a part has a reference or not. */
    fun hasReference(): Boolean {
        return part.reference().isNullOrEmpty().not()
    }

    /** Whether a part needs to display unit details.  */
    fun hasUnitDetails(): Boolean {
        // unitDetails casts the part to Shade unconditionally, so only call it when this returns
        // true.
        return when {
            part.partType() != ModelType.shade -> false
            else -> (part as Shade).hasUnitDetails(true)
        }
    }

    override fun hashCodeInternal(): Int {
        // Folds the same four fields that equalsInternal compares, so equal items get equal
        // hashes.
        return ObjectHelper.hash(
            ObjectHelper.hash(ObjectHelper.hash(ObjectHelper.hash(0, part), isDoubled), rotatedBy),
            quantity
        )
    }

    /** Full name of the part.  */
    fun name(usage: Usage): String {
        return when (usage) {
            Usage.CART,
            Usage.HTML,
            Usage.MAIL,
            Usage.RECAP -> rawNameInternal()
        }
    }

    /** Photo of the part. */
    fun photo(): Optional<Photo> {
        return part.photo()
    }

    /** Price of the part, with its ecotax for HTML and mail.  */
    fun price(usage: Usage): String {
        // A null price string yields "". Cart shows it in italic, recap raw, and HTML or mail
        // append the ecotax text after a space when one exists; this@run is the price string.
        return part.configuration().prices().parts().priceAsString(part)?.run {
            when (usage) {
                Usage.CART -> Model.instance().formatText(FormatType.ITALIC, this)
                Usage.HTML, Usage.MAIL -> {
                    val isHTML: Boolean = usage == Usage.HTML
                    val result: StringBuilder = StringBuilder().apply { HtmlUtils.appendText(this, this@run, isHTML) }

                    val ecotaxText: String? = part.configuration().prices().parts().ecotaxAsString(part)
                    ecotaxText?.let {
                        result.append(" ")
                        result.append(it)
                    }

                    result.toString()
                }
                Usage.RECAP -> this
            }
        } ?: ""
    }

    /** Quantity of this part, e.g. `x2`  */
    fun quantity(usage: Usage): String {
        // With quantity 2, cart gives bold " (x2)" while the other usages give bold "x2", with
        // HTML markup only for Usage.HTML.
        return when (usage) {
            Usage.CART -> {
                Model.instance().formatText(FormatType.BOLD, StringBuilder(20).apply {
                    append(" (")
                    append("x")
                    append(quantity)
                    append(")")
                }.toString())
            }
            Usage.HTML, Usage.MAIL, Usage.RECAP -> {
                HtmlUtils.bold("x$quantity", usage == Usage.HTML)
            }
        }
    }

    /** Full reference of the part.  */
    fun reference(usage: Usage): String {
        // Cart and recap use the short reference label in bold followed by the reference. HTML and
        // mail start a new line and use the full reference label.
        return when (usage) {
            Usage.CART, Usage.RECAP -> {
                StringBuilder(ModelConfiguration.capitalizedWithColonAndFormat(
                    Strings.RECAP_SHORT_REFERENCE,
                    FormatType.BOLD
                )).apply {
                    append(" ")
                    append(part.reference())
                }.toString()
            }

            Usage.HTML, Usage.MAIL -> {
                val isHTML: Boolean = usage == Usage.HTML
                StringBuilder().apply {
                    HtmlUtils.appendLineBreak(this, isHTML)
                    HtmlUtils.appendText(
                        this,
                        " " + HtmlUtils.bold(
                            ModelConfiguration.capitalizedWithColon(Strings.RECAP_REFERENCE),
                            isHTML
                        ) + " " + part.reference(),
                        isHTML
                    )
                }.toString()
            }
        }
    }

    fun title(): String {
        // Empty unless the part has a parent target; the target is named relative to the accessory
        // holding the part.
        return part.parentTarget().takeIf { it.isPresent }?.run {
            val parentAccessory: Accessory? = part.configuration()
                .accessoryForInstanceId(part.relationship().location().parentId).orNull()
            get().name(configuration, parentAccessory)
        } ?: ""
    }

    /** Information about number of units and unit price.  */
    fun unitDetails(usage: Usage): String? {
        // The cast fails for accessories. In HTML and mail the result is never null: without
        // details it still holds the line break.
        val description: String? = part.configuration().prices().parts().numberOfUnitsDetails(
            part as Shade,
            displayPrice()
        ).orNull()
        return when (usage) {
            Usage.CART, Usage.RECAP -> description
            Usage.HTML, Usage.MAIL -> {
                val isHTML: Boolean = usage == Usage.HTML
                StringBuilder().apply {
                    HtmlUtils.appendLineBreak(this, isHTML)
                    description?.let { HtmlUtils.appendText(this, " $it", isHTML) }
                }.toString()
            }
        }
    }

    private fun getLeftDistanceInternal(): Int {
        check(type == ConfigurationViewType.ACCESSORY) { "Should not call this for $type" }
        // -1 is the furniture link id: accessories placed directly on the furniture.
        val accessories: List<Accessory> = configuration.accessoriesOnParent(Configuration.FURNITURE_INSTANCE_ID)
        // The first accessory on the furniture acts as the core that all positions are measured
        // against; with no such accessory the distance is 0.
        return accessories.firstOrNull()?.let { core: Accessory ->
            val accessory: Accessory = part as Accessory
            var onLeftSide = true
            var startingDistance = 0

            // Climbs the parent chain from this accessory, counting steps, until the next parent
            // is the core. The location of the ancestor sitting on the core decides the side: left
            // only when its location id contains "left". If the chain ends without reaching the
            // core, the side stays left.
            if (accessory != core) {
                var current: Accessory? = accessory
                while (current != null) {
                    val parentAccessory: Accessory? = current.parentModifiable().orNull() as? Accessory

                    startingDistance++
                    if (parentAccessory == core) {
                        val location: AssemblyLocation? = current.parentLocation().orNull()
                        if (location != null) {
                            onLeftSide = location.internalId().contains("left")
                        }
                        current = null
                    } else {
                        current = parentAccessory
                    }
                }
            }

            // Left-side accessories count neighbours from themselves. Right-side ones start with
            // the number of steps to the core and count from the core instead. Example: A sits
            // directly on a right location of core C, so the distance starts at 1. If C has one
            // accessory to its left, the result is 2.
            var distance = if (onLeftSide) 0 else startingDistance

            /* Now find how many accessories are on the left of the final parent. */
            var candidate: Accessory? = if (onLeftSide) accessory else core
            while (candidate != null) {
                candidate = findLeftAccessoryOf(configuration, candidate)
                if (candidate != null) {
                    distance++
                }
            }

            distance
        } ?: 0 // If there are no accessories, then return 0.
    }

    companion object {
        /**
         * Prefixed to each installation line in HTML and mail descriptions.
         */
        private const val PART_INDENTATION: String = " "

        private fun findLeftAccessoryOf(configuration: Configuration, accessory: Accessory): Accessory? {
            // Prefers the accessory mounted on this accessory's first target whose id contains
            // "left".
            val result: Accessory? = accessory.allTargets<AssemblyLocation>(Modifiable.ModifiableType.ACCESSORIES)
                .firstOrNull { target: AssemblyLocation ->
                    target.internalId().contains("left")
                }?.let { targetLeft: AssemblyLocation ->
                    configuration.accessoryOnParentAndLocation(
                        accessory.relationship().id(),
                        targetLeft.id()
                    ).orNull()
                }

            if (result != null) {
                return result
            }

            // Otherwise, an accessory hanging on a "right" location of its parent treats that
            // parent as its left neighbour; any other case returns null and ends the caller's
            // loop.
            return accessory.parentLocation().orNull()
                ?.takeIf { it.internalId().contains("right") }
                ?.let { accessory.parentModifiable().orNull() as? Accessory }
        }
    }
}
