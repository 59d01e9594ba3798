package com.talrerel.quadenix.core.model.objects.server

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
    private val surface: BigDecimal?
) : BaseTarget(id, overridable, isRemovable, name, photo, autoApplyEverywhere, position) {
    fun materialIds() = materialIds

    /** Its surface in square metres, if known. */
    fun surface(): BigDecimal? = surface
}
