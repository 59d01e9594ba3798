package com.talrerel.quadenix.core.model.interfaces.parts

import com.google.common.base.Optional
import com.talrerel.quadenix.core.model.objects.server.AssemblyLocation
import com.talrerel.quadenix.core.model.objects.server.BaseTarget
import com.talrerel.quadenix.core.model.objects.server.Zone

/**
 * A place of a configuration where a part goes: its location in the furniture and the container
 * and target it must be compatible with. Two instances are the same place when they have the same
 * parent and target; places sort by level, parent and target.
 */
class PartInstance private constructor(
    private val instanceId: Optional<Long?>,
    private val location: PartLocation,
    private val compatibility: PartCompatibility
) : Comparable<PartInstance> {
    fun compatibility() = compatibility

    fun location() = location

    /** The instance id of the part placed here. */
    fun id(): Long = instanceId.get()!!

    override fun equals(other: Any?) = other is PartInstance && other.location.parentId == location.parentId &&
        other.compatibility.targetId == compatibility.targetId

    override fun hashCode() = 31 * location.parentId.hashCode() + compatibility.targetId.hashCode()

    override fun compareTo(other: PartInstance): Int = compareValuesBy(
        this, other, { it.location.level }, { it.location.parentId }, { it.compatibility.targetId }
    )

    /** The level in the furniture's tree, the instance id of the parent and the targets. */
    class PartLocation(val level: Long, val parentId: Long, val targets: List<PartTarget>) {
        fun firstTargetAsAnchor() = targets.first()

        /** The names of its targets in the 3D model: the places' internal ids, else the materials' ids. */
        val targetsFor3D: List<String>
            get() = targets.map { it.internalId ?: it.targetForCompatibility().toString() }
    }

    /** A target of a location: a material of a zone by id, or a place of an assembly by internal id. */
    class PartTarget(private val id: Long, val internalId: String? = null) {
        fun targetForCompatibility() = id

        companion object {
            @JvmStatic
            fun from(materialIds: List<Long>) = materialIds.map(::PartTarget)

            /** The place, then its alternative if any. */
            @JvmStatic
            fun fromAsList(internalId: String, alternative: Optional<String>) =
                listOfNotNull(internalId, alternative.orNull()).map { PartTarget(0L, it) }
        }
    }

    class PartCompatibility(val containerId: Long, val targetId: Long)

    companion object {
        @JvmStatic
        fun from(instanceId: Optional<Long?>, location: PartLocation, compatibility: PartCompatibility) =
            PartInstance(instanceId, location, compatibility)

        /** A place of the old accessory system: a location known by name only, in no container. */
        @JvmStatic
        fun oldAccessorySystemPartial(location: PartLocation) =
            PartInstance(Optional.absent(), location, PartCompatibility(0L, 0L))

        /**
         * The place of a target of the modifiable at this instance id and level: a zone's materials
         * at its level, or an accessory location one level up.
         */
        @JvmStatic
        fun forTarget(parentId: Long, level: Long, containerId: Long, target: BaseTarget): PartInstance {
            val location = if (target is AssemblyLocation)
                PartLocation(level + 1, parentId, PartTarget.fromAsList(target.internalId(), Optional.absent()))
            else PartLocation(level, parentId, PartTarget.from((target as Zone).materialIds()))
            return PartInstance(Optional.absent(), location, PartCompatibility(containerId, target.id()))
        }
    }
}
