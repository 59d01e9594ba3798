package com.talrerel.quadenix.core.model.objects.server

import com.google.common.base.Optional
import com.talrerel.quadenix.core.model.interfaces.parts.PartInstance

/**
 * A place of a furniture or an accessory where an accessory goes, known in the 3D model by its
 * internal id (such as "left_1").
 */
class AssemblyLocation(
    id: Long,
    overridable: Boolean,
    isRemovable: Boolean,
    name: String,
    photo: Photo?,
    autoApplyEverywhere: Boolean,
    position: Int,
    private val internalId: String,
    private val tags: AssemblyTags,
    private val zonesGuidance: String? = null
) : BaseTarget(id, overridable, isRemovable, name, photo, autoApplyEverywhere, position) {
    fun internalId() = internalId

    fun tags() = tags

    /** The hint shown over the shade chooser of the accessory standing on it. */
    fun zonesGuidance(): Optional<String> = Optional.fromNullable(zonesGuidance)

    companion object {
        /** The places of locations grouped by location name, in their order; with names, only those so named. */
        @JvmStatic
        fun filterOverridableTargets(targets: List<PartInstance>, names: kotlin.collections.Collection<String>): Map<String, List<PartInstance>> =
            BaseTarget.groupByName(targets, names)
    }
}
