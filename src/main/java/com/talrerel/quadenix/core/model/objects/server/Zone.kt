package com.talrerel.quadenix.core.model.objects.server

import com.talrerel.quadenix.core.model.interfaces.parts.PartInstance
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import java.math.BigDecimal

/**
 * A zone of a furniture or an accessory that a shade covers: the materials it is drawn with and
 * its surface.
 */
class Zone(
    id: Long,
    overridable: Boolean,
    isRemovable: Boolean,
    name: String,
    photo: Photo?,
    autoApplyEverywhere: Boolean,
    position: Int,
    private val materialIds: List<Long>,
    private val surface: BigDecimal?,
    private val rotationIncrement: Float? = null
) : BaseTarget(id, overridable, isRemovable, name, photo, autoApplyEverywhere, position) {
    fun materialIds() = materialIds

    /** Its surface in square metres, if known. */
    fun surface(): BigDecimal? = surface

    /** The step a shade turns by on it, in degrees, on any holder; null when its shades don't turn. */
    @Suppress("UNUSED_PARAMETER")
    fun rotationIncrement(configuration: Configuration, holder: Accessory?): Float? = rotationIncrement

    companion object {
        /** The places of zones grouped by zone name, in their order; with names, only the zones so named. */
        @JvmStatic
        fun filterOverridableTargets(targets: List<PartInstance>, names: kotlin.collections.Collection<String>): Map<String, List<PartInstance>> =
            BaseTarget.groupByName(targets, names)
    }
}
