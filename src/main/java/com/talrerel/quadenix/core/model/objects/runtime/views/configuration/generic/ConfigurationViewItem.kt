/*
 * Wraps one entry of a configuration view so that entries can be compared, hashed and sorted. The
 * base class reads the displayed price and the catalog from the configuration once, at
 * construction. It ranks items by their type's sort order in this item's banner mode, and
 * subclasses supply equality, hashing and tie ordering. The companion's comparePartsAndCategories
 * is a shared tie-breaker for shades, accessories and shade category choosers. It compares them by
 * accessory position, by target, by part order, and then by doubling and rotation.
 */
package com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic

import com.talrerel.quadenix.core.model.configuration.ModelConfiguration
import com.talrerel.quadenix.core.model.enums.enums_3d.ModelType
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.ConfigurationViewCategoryChooser
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.ConfigurationViewPart
import com.talrerel.quadenix.core.model.objects.server.Accessory
import com.talrerel.quadenix.core.model.objects.server.BasePart
import com.talrerel.quadenix.core.model.objects.server.BaseTarget
import com.talrerel.quadenix.core.model.objects.server.Catalog

import com.talrerel.quadenix.core.tools.ObjectHelper

import java.io.Serializable

abstract class ConfigurationViewItem(
    val type: ConfigurationViewType,
    protected val usage: TopBannerMode,
    val configuration: Configuration
) : Serializable, Comparable<ConfigurationViewItem> {
    /**
     * Both values are taken once when the item is built, so later changes to the configuration do
     * not reach them.
     */
    private val displayPrice = configuration.displayPrice(true)
    private val catalog = configuration.requireCatalog()

    protected fun catalog(): Catalog = catalog

    protected fun displayPriceInternal() = displayPrice

    /**
     * An item never equals a non-item, and two items are equal only when their types match and the
     * subclass's equalsInternal agrees.
     */
    override operator fun equals(other: Any?): Boolean {
        return if (other !is ConfigurationViewItem) {
            false
        } else type == other.type && equalsInternal(other)
    }

    /**
     * This is final, so every subclass mixes its type into the hash; hashing stays consistent with
     * equals only while hashCodeInternal agrees with equalsInternal.
     */
    final override fun hashCode() = ObjectHelper.hash(hashCodeInternal(), type)

    /**
     * Both ranks are looked up in this item's usage mode, and the lower rank sorts first. For
     * example, with no banner and the classic order, SHADE (4) precedes ACCESSORY (7). Only items
     * of equal rank reach compareToInternal.
     */
    override operator fun compareTo(item: ConfigurationViewItem): Int {
        val sortOrder = this.type.sortOrder(this.usage)
        val otherSortOrder = item.type.sortOrder(this.usage)

        return if (sortOrder == otherSortOrder) {
            this.compareToInternal(item)
        } else {
            sortOrder.compareTo(otherSortOrder)
        }
    }

    enum class Usage {
        CART, HTML, MAIL, RECAP
    }

    protected abstract fun compareToInternal(item: ConfigurationViewItem): Int
    protected abstract fun hashCodeInternal(): Int

    protected abstract fun equalsInternal(item: ConfigurationViewItem): Boolean

    companion object {
        /**
         * Accepts only SHADE, ACCESSORY and SHADE_CATEGORY_CHOOSER items, and any other type
         * throws IllegalArgumentException.
         */
        fun comparePartsAndCategories(
            mode: TopBannerMode,
            item1: ConfigurationViewItem,
            item2: ConfigurationViewItem
        ): Int {
            val itemPart1: BasePart<*>
            val item1IsPart: Boolean
            // A chooser is compared through its shade and is flagged as not a part, so the
            // doubling and rotation tie-breakers below skip it.
            when (item1.type) {
                ConfigurationViewType.SHADE, ConfigurationViewType.ACCESSORY -> {
                    itemPart1 = (item1 as ConfigurationViewPart).part
                    item1IsPart = true
                }
                ConfigurationViewType.SHADE_CATEGORY_CHOOSER -> {
                    itemPart1 = (item1 as ConfigurationViewCategoryChooser).shade
                    item1IsPart = false
                }
                else -> throw IllegalArgumentException("Unsupported type " + item1.type)
            }
            val itemPart2: BasePart<*>
            val item2IsPart: Boolean
            when (item2.type) {
                ConfigurationViewType.SHADE, ConfigurationViewType.ACCESSORY -> {
                    itemPart2 = (item2 as ConfigurationViewPart).part
                    item2IsPart = true
                }
                ConfigurationViewType.SHADE_CATEGORY_CHOOSER -> {
                    itemPart2 = (item2 as ConfigurationViewCategoryChooser).shade
                    item2IsPart = false
                }
                else -> throw IllegalArgumentException("Unsupported type " + item2.type)
            }

            // This is true when both items are parts or both are choosers, not only when both are
            // parts.
            val bothAreParts = item1IsPart == item2IsPart

            var comparison = 0
            // With the flag on, a modular accessory precedes a non-modular one, and two modular
            // accessories are ordered by ascending left distance. Two non-modular accessories stay
            // at 0.
            if (ModelConfiguration.sortRecapAccessoriesLeftToRight
                && item1.type == ConfigurationViewType.ACCESSORY && item2.type == ConfigurationViewType.ACCESSORY
            ) {
                val accessory1 = (item1 as ConfigurationViewPart).part as Accessory
                val accessory2 = (item2 as ConfigurationViewPart).part as Accessory

                comparison =
                    if (accessory1.isModular && accessory2.isModular) {
                        val leftDistance1 = item1.leftDistance
                        val leftDistance2 = item2.leftDistance

                        leftDistance1.compareTo(leftDistance2)
                    } else if (accessory1.isModular) {
                        -1
                    } else if (accessory2.isModular) {
                        1
                    } else {
                        0
                    }
            }

            // When the mode sorts by target, this result replaces any accessory order computed
            // above.
            if (mode.sortPartsByTarget) {
                comparison = sortByTarget(bothAreParts, item1, itemPart1, item2, itemPart2)
            }

            // Any tie falls back to the natural order of the two parts.
            if (comparison == 0) {
                comparison = itemPart1.compareTo(itemPart2)
            }

            // Only two real parts reach these last keys: doubled state first, then rotation.
            if (item1IsPart && item2IsPart && comparison == 0) {
                item1 as ConfigurationViewPart
                item2 as ConfigurationViewPart

                comparison = ObjectHelper.compare(item1.isDoubled, item2.isDoubled)
                if (comparison == 0) {
                    comparison = ObjectHelper.compare(item1.rotatedBy, item2.rotatedBy)
                }
            }

            return comparison
        }

        /**
         * Orders two items by the place their parts hang on. sameType tells whether both items are
         * of the same kind; if not, the result puts each chooser next to the parts on its target.
         */
        private fun sortByTarget(
            sameType: Boolean,
            item1: ConfigurationViewItem,
            part1: BasePart<*>,
            item2: ConfigurationViewItem,
            part2: BasePart<*>
        ): Int {
            // A shade's target is its location's parent id, while an accessory's target is its own
            // relationship id. So a shade whose parent id equals an accessory's id counts as
            // sharing that accessory's target.
            val targetsAreSame = targetIdOf(part1) == targetIdOf(part2)
            if (targetsAreSame && part1.partType() != part2.partType()) {
                // on a shared target, the shade goes after the accessory
                return if (part1.partType() == ModelType.shade) 1 else -1
            }

            // Otherwise the parent locations decide, and parts of the same type that tie are
            // broken by parent target.
            var comparison = ObjectHelper.compare(parentLocation(part1), parentLocation(part2))
            if (comparison == 0 && part1.partType() == part2.partType()) {
                comparison = ObjectHelper.compare(part1.parentTarget(), part2.parentTarget())
            }

            if (sameType) {
                return comparison
            }

            // a part compared with a shade category chooser
            return when (item1.type) {
                // An accessory precedes a chooser on its own target, and a shade follows a chooser
                // it fully ties with. The chooser branches mirror these, so swapping the arguments
                // flips the sign.
                ConfigurationViewType.ACCESSORY -> if (targetsAreSame) -1 else comparison
                ConfigurationViewType.SHADE -> if (targetsAreSame && comparison == 0) 1 else comparison
                ConfigurationViewType.SHADE_CATEGORY_CHOOSER ->
                    when (item2.type) {
                        ConfigurationViewType.ACCESSORY -> if (targetsAreSame) 1 else comparison
                        ConfigurationViewType.SHADE -> if (targetsAreSame && comparison == 0) -1 else comparison
                        else -> throw IllegalArgumentException("Unsupported type " + item2.type)
                    }
                else -> throw IllegalArgumentException("Unsupported type " + item1.type)
            }
        }

        private fun levelOf(part: BasePart<*>): Long {
            return part.relationship().location().level
        }

        private fun targetIdOf(part: BasePart<*>): Long {
            return when (part.partType()) {
                ModelType.shade -> part.relationship().location().parentId
                ModelType.accessory -> part.relationship().id()
                else -> throw IllegalArgumentException("Unsupported item type " + part.partType())
            }
        }

        /**
         * A shade with a parent modifiable takes that modifiable's parent location instead of its
         * own parent target; either may be null.
         */
        private fun parentLocation(part: BasePart<*>): BaseTarget? {
            if (part.partType() == ModelType.shade) {
                val modifiable = part.parentModifiable().orNull()
                if (modifiable != null) {
                    return modifiable.parentLocation().orNull()
                }
            }

            return part.parentTarget().orNull()
        }
    }
}
