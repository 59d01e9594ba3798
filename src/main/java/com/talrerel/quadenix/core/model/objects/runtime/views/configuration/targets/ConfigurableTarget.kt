package com.talrerel.quadenix.core.model.objects.runtime.views.configuration.targets

import com.google.common.base.Optional
import com.talrerel.quadenix.core.model.application.Model
import com.talrerel.quadenix.core.model.interfaces.Modifiable
import com.talrerel.quadenix.core.model.interfaces.parts.PartInstance
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.server.Accessory
import com.talrerel.quadenix.core.model.objects.server.AssemblyLocation
import com.talrerel.quadenix.core.model.objects.server.AssemblyTags
import com.talrerel.quadenix.core.model.objects.server.BasePart
import com.talrerel.quadenix.core.model.objects.server.BaseTarget
import com.talrerel.quadenix.core.model.objects.server.Document
import com.talrerel.quadenix.core.model.objects.server.Photo
import com.talrerel.quadenix.core.model.objects.server.Shade
import com.talrerel.quadenix.core.model.objects.server.Zone
import com.talrerel.quadenix.core.tools.Builtins
import com.talrerel.quadenix.core.tools.Pair

/**
 * A target and a list of [PartInstance]s.
 * Instances are added if the target autoApplyEverywhere_ flag is true,
 * therefore one can have several instances for one target.
 */
class ConfigurableTarget<TARGET : BaseTarget>(
        /**
         * Configuration to which we are attached.
         */
        val configuration: Configuration,
        /**
         * Main target.
         */
        val baseTarget: TARGET,
        firstInstance: PartInstance
) : Comparable<ConfigurableTarget<*>> {
    /**
     * Comparator for [PartInstance]s.
     */
    private val partInstanceComparator: PartInstanceComparator = PartInstanceComparator(configuration, baseTarget is Zone)

    /**
     * List of [PartInstance]s.
     */
    val allInstances: MutableList<PartInstance> = mutableListOf(firstInstance)

    /**
     * Main instance (first of all instances).
     */
    val mainInstance: PartInstance
        get() = allInstances[0]

    fun addInstance(instance: PartInstance) {
        allInstances.add(instance)
        // Re-sorting after every add keeps allInstances[0], which is mainInstance, the smallest
        // instance by partInstanceComparator, so the main instance can change when an instance is
        // added.
        allInstances.sortWith(partInstanceComparator)
    }

    /**
     * Can determine the price if we can determine the price of an instance.
     */
    fun hasPrice(): Boolean {
        // allInstances is publicly mutable, so it may have been emptied, and an empty list has no
        // price.
        if (allInstances.isEmpty()) {
            return false
        }
        for (instance in allInstances) {
            // Each instance's parent id is paired with the main instance's target id, so every
            // instance is checked against the main instance's compatibility target.
            val part: BasePart<*>? = if (isForShades) configuration.shadeOnParentAndZone(
                    instance.location().parentId,
                    mainInstance.compatibility().targetId
            )
            .orNull() else configuration.accessoryOnParentAndLocation(
                    instance.location().parentId,
                    mainInstance.compatibility().targetId
            )
            .orNull()
            // A missing part counts as having no price. The loop stops at the first instance with
            // a price.
            if (part?.hasPrice() ?: false) {
                return true
            }
        }
        return false
    }

    /**
     * Safe check of our [.baseTarget].
     *
     * @return whether this [.baseTarget] is a Zone
     */
    val isForShades: Boolean
        get() = partInstanceComparator.isForShades

    /**
     * Name proxy.
     *
     * @return [.baseTarget] name
     */
    fun name(): String {
        return baseTarget.name(configuration, null)
    }

    /**
     * Proxy of [.photo], falling back to the photo of the main instance's part.
     *
     * @return file path or URL of the photo, or null
     */
    fun photo(): String? {
        // The target's own photo wins. The main instance's part is consulted only when the target
        // has none.
        var photo: Photo? = baseTarget.photo().orNull()
        if (photo == null) {
            if (isForShades) {
                val instance: Shade? = configuration.shades().get(mainInstance)
                photo = instance?.photo()?.orNull()
            } else {
                val instance: Accessory? = configuration.accessories().get(mainInstance)
                photo = instance?.photo()?.orNull()
            }
        }
        // A photo that is not a Document yields null.
        if (photo != null) {
            val nullableDocument: Document? = photo.asDocument()
            if (nullableDocument != null) {
                return Model.files().filePathOrUrl(nullableDocument)
            }
        }
        return null
    }

    override fun toString(): String {
        return baseTarget.toString()
    }

    override fun compareTo(other: ConfigurableTarget<*>): Int {
        var cmp: Int = 0
        // Instances are only compared within the same configuration.
        if (configuration == other.configuration) {
            cmp = compare(configuration, mainInstance, isForShades, other.mainInstance, other.isForShades)
        }
        else {
            cmp = 0
        }
        if (cmp == 0) {
            cmp = baseTarget.compareTo(other.baseTarget)
        }
        return cmp
    }

    companion object {
        /**
         * Add instances of targets found in our [Configuration].
         *
         * @param result         Result list.
         * @param configuration  [Configuration].
         * @param data           Data [List] to transform.
         * @param onlyOverridable Whether or not only overridable targets should be kept.
         */
        private fun addTargets(
                result: MutableList<ConfigurableTarget<*>>,
                configuration: Configuration,
                data: MutableList<Pair<Long, out BaseTarget>>,
                onlyOverridable: Boolean
        ) {
            // Keyed by target id. Insertion order makes the tag search below try older groups
            // first, so an AssemblyLocation joins the first compatible group.
            val autoApplyEverywhereTargets: MutableMap<Long?, ConfigurableTarget<*>?> = LinkedHashMap<Long?, ConfigurableTarget<*>?>()
            // Sorts the caller's list in place, so callers pass a copy. Because targets arrive in
            // TargetPairComparator order, the first target of an auto-apply group becomes its
            // baseTarget, and the grouping does not depend on input order.
            data.sortWith(TargetPairComparator())
            val i = data.iterator()
            while (i.hasNext()) {
                val pair = i.next()
                val parentId = pair.first
                val target = pair.second
                if (onlyOverridable && !target.overridable()) {
                    continue
                }
                // Pairs whose parent id has no modifiable in the configuration are dropped
                // silently.
                val parentModifiable = configuration.modifiableForInstanceId(parentId, false) ?: continue
                var partLocation: PartInstance.PartLocation? = null
                var targetId: Long = 0L
                when {
                    target is Zone -> {
                        // The Optional get throws if the dressing id is absent. The caller only
                        // passes zones when it is present.
                        targetId = configuration.furniture().dressingId.get()
                        val materialIds = target.materialIds()
                        partLocation = PartInstance.PartLocation(
                            parentModifiable.level(),
                            parentId,
                            PartInstance.PartTarget.from(materialIds)
                        )
                    }

                    target is AssemblyLocation -> {
                        // Assembly locations sit at the parent's level + 1, while zones use the
                        // parent's own level.
                        targetId = configuration.furniture().assemblyId().get()
                        partLocation = PartInstance.PartLocation(
                            parentModifiable.level() + 1,
                            parentId,
                            PartInstance.PartTarget.fromAsList(target.internalId(), Optional.absent<String>())
                        )
                    }

                    else -> throw IllegalArgumentException("Unsupported type " + target.javaClass.kotlin)
                }
                val instance: PartInstance = PartInstance.from(
                        Optional.absent<Long?>(),
                        partLocation,
                        PartInstance.PartCompatibility(targetId, target.id())
                )

                //
                // If the target auto apply flag is disabled, add its ConfigurableTarget and continue.
                //
                if (!target.autoApplyEverywhere()) {
                    result.add(ConfigurableTarget<BaseTarget>(configuration, target, instance))
                    continue
                }

                //
                // Otherwise, we add the instance to an existing ConfigurableTarget or we create a new one.
                //
                var addedAsUnique = false
                if (autoApplyEverywhereTargets.containsKey(target.id())) {
                    autoApplyEverywhereTargets.get(target.id())?.addInstance(instance)
                }
                else {
                    // A new AssemblyLocation id may still join an existing group through
                    // compatible tags. A Zone with a new id always starts its own group.
                    if (target is AssemblyLocation) {
                        var found = false
                        for (configurableTarget in autoApplyEverywhereTargets.values) {
                            val tags: AssemblyTags = target.tags()
                            // Within one addTargets call the data is either all locations or all
                            // zones, so in the AssemblyLocation branch every group base is an
                            // AssemblyLocation and this cast holds. Tags are checked only against
                            // the group's base target, not against every member.
                            if (tags.isCompatibleWith((configurableTarget!!.baseTarget as AssemblyLocation).tags())) {
                                configurableTarget.addInstance(instance)
                                found = true
                                break
                            }
                        }
                        if (!found) {
                            addedAsUnique = true
                        }
                    }
                    else {
                        addedAsUnique = true
                    }
                }
                if (addedAsUnique) {
                    val locationIdAsAutoApply: Long = target.id()
                    val configurableTarget = ConfigurableTarget<BaseTarget>(configuration, target, instance)
                    result.add(configurableTarget)
                    // The group is registered under its base target's id. Later pairs with that id
                    // join it directly, and only AssemblyLocation pairs can join it through tags.
                    autoApplyEverywhereTargets.put(locationIdAsAutoApply, configurableTarget)
                }
            }
        }

        /**
         * Shades are ordered by their parent's AssemblyLocation and accessories by their own
         * target. On a tie involving a shade, accessories come first. Then the instances' own
         * targets are compared, and finally the instances themselves.
         */
        private fun compare(
                configuration: Configuration,
                firstInstance: PartInstance,
                firstIsForShade: Boolean,
                secondInstance: PartInstance,
                secondIsForShades: Boolean
        ): Int {
            val firstType: Modifiable.ModifiableType = if (firstIsForShade) Modifiable.ModifiableType.SHADES else Modifiable.ModifiableType.ACCESSORIES
            val secondType: Modifiable.ModifiableType = if (secondIsForShades) Modifiable.ModifiableType.SHADES else Modifiable.ModifiableType.ACCESSORIES
            var cmp: Int = Builtins.compareValues(
                if (firstIsForShade) locationOfParent(configuration, firstInstance) else
                    targetOf(configuration, firstInstance, firstType),
                if (secondIsForShades) locationOfParent(configuration, secondInstance) else
                    targetOf(configuration, secondInstance, secondType)
            )
            // If the targets are the same, there might be accessories/shades on the same targets, thus
            // shades go after accessories, else we compare again on their own targets.
            if (cmp == 0 && (firstIsForShade || secondIsForShades)) {
                // For example, an accessory on location L and a shade whose parent sits on L tie
                // on the first step. The shade then compares as 1, placing it after the accessory.
                if (firstIsForShade && !secondIsForShades) {
                    return 1
                }
                else if (!firstIsForShade && secondIsForShades) {
                    return -1
                }
                cmp = Builtins.compareValues(
                    targetOf(configuration, firstInstance, firstType),
                    targetOf(configuration, secondInstance, secondType)
                )
            }
            // Compare instances.
            if (cmp == 0) {
                cmp = Builtins.compareValues(firstInstance, secondInstance)
            }
            return cmp
        }

        /**
         * Find the location of the parent when having compared shades.
         *
         * @param configuration Configuration.
         * @param instance      [PartInstance].
         * @return Found [AssemblyLocation] or null.
         */
        private fun locationOfParent(
                configuration: Configuration,
                instance: PartInstance
        ): AssemblyLocation? {
            // Null when the parent id has no modifiable or that modifiable has no parent location.
            val parentModifiable = configuration.modifiableForInstanceId(instance.location().parentId, false)
            return parentModifiable?.parentLocation()?.orNull()
        }

        /**
         * Find a target from an instance.
         *
         * @param configuration  Configuration.
         * @param instance       Instance.
         * @param modifiableType ModifiableType of the instance.
         * @return Target or null.
         */
        private fun targetOf(
                configuration: Configuration,
                instance: PartInstance,
                modifiableType: Modifiable.ModifiableType
        ): BaseTarget? {
            return configuration.targetForInstance(instance, modifiableType)
        }

        fun extractConfigurableTargets(
                configuration: Configuration,
                onlyOverridable: Boolean
        ): List<ConfigurableTarget<*>> {
            val result = ArrayList<ConfigurableTarget<*>>()
            // Extract targets from assembly.
            if (configuration.furniture()?.assemblyId()?.isPresent() == true) {
                addTargets(
                    result,
                    configuration,
                    configuration.locationsAndParentIds().toMutableList(),
                    onlyOverridable
                )
            }
            // Extract targets from dressing.
            if (configuration.furniture()?.dressingId?.isPresent() == true) {
                addTargets(
                    result,
                    configuration,
                    configuration.zonesAndParentIds().toMutableList(),
                    onlyOverridable
                )
            }
            // Assembly targets are added before dressing targets. This sort then orders both by
            // compareTo.
            result.sort()
            return result
        }

        private class PartInstanceComparator(
                /**
                 * The configuration.
                 */
                private val configuration: Configuration,
                /**
                 * Whether or not is for Shades.
                 */
                internal val isForShades: Boolean
        ) : Comparator<PartInstance> {
            override fun compare(firstInstance: PartInstance, secondInstance: PartInstance): Int {
                // Both sides share one isForShades flag, so the accessories-before-shades rule
                // never decides within one target.
                return ConfigurableTarget.compare(configuration, firstInstance, isForShades, secondInstance, isForShades)
            }
        }

        /**
         * Compares pairs of parent id and target by their target.
         */
        private class TargetPairComparator : Comparator<Pair<Long, out BaseTarget>> {
            override fun compare(o1: Pair<Long, out BaseTarget>?, o2: Pair<Long, out BaseTarget>?): Int {
                // Null pairs are accepted and compared through a null target.
                return Builtins.compareValues(o1?.second, o2?.second)
            }
        }
    }
}
