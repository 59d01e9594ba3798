package com.talrerel.quadenix.core.model.interfaces

import com.google.common.base.Optional
import com.talrerel.quadenix.core.model.objects.server.AssemblyLocation
import com.talrerel.quadenix.core.model.objects.server.BaseTarget
import com.talrerel.quadenix.core.model.interfaces.parts.PartInstance
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.tools.Pair

/**
 * A part of a configuration whose targets (shade zones, accessory locations) come from the
 * catalogue database.
 */
interface Modifiable {
    enum class ModifiableType { SHADES, ACCESSORIES }

    /** Whether its targets are already filled. */
    val isConstructionDataReady: Boolean

    /** The link type and id of the file that holds its construction data. */
    val fileableInfo: Pair<String, Long>

    /** The id of its container of this type, if it has one. */
    fun containerId(type: ModifiableType?): Optional<Long>

    /** Its targets of this type, by id. */
    fun <T : BaseTarget> targets(type: ModifiableType?): MutableMap<Long, T>

    /** Its level in the furniture's tree: 0, the root's, unless it stands on another. */
    fun level(): Long = 0

    /** The location it stands on; none for the root. */
    fun parentLocation(): Optional<AssemblyLocation> = Optional.absent()

    /** The instance id the parts standing on it name as their parent: the furniture's, for the root. */
    fun idAsParent(): Long = Configuration.FURNITURE_INSTANCE_ID

    /**
     * The places of its overridable targets of this type, in their order; with location names, only
     * the targets so named (zones by name, locations by internal id).
     */
    fun overridableTargets(type: ModifiableType, vararg locations: String): List<PartInstance> {
        val containerId = containerId(type).orNull() ?: return emptyList()
        return targets<BaseTarget>(type).values.sorted()
            .filter { it.overridable() && (locations.isEmpty() || ((it as? AssemblyLocation)?.internalId() ?: it.toString()) in locations) }
            .map { PartInstance.forTarget(idAsParent(), level(), containerId, it) }
    }
}
