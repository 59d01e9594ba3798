package com.talrerel.quadenix.core.model.interfaces.parts

import com.google.common.base.Optional

/**
 * A place of a configuration where a part goes: its location in the furniture and the container
 * and target it must be compatible with.
 */
class PartInstance private constructor(
    private val instanceId: Optional<Long?>,
    private val location: PartLocation,
    private val compatibility: PartCompatibility
) {
    fun compatibility() = compatibility

    /** The level in the furniture's tree, the instance id of the parent and the targets. */
    class PartLocation(val level: Long, val parentId: Long, val targets: List<PartTarget>) {
        fun firstTargetAsAnchor() = targets.first()
    }

    class PartTarget(private val id: Long) {
        fun targetForCompatibility() = id
    }

    class PartCompatibility(val containerId: Long, val targetId: Long)

    companion object {
        @JvmStatic
        fun from(instanceId: Optional<Long?>, location: PartLocation, compatibility: PartCompatibility) =
            PartInstance(instanceId, location, compatibility)
    }
}
