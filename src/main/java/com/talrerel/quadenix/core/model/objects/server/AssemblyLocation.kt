package com.talrerel.quadenix.core.model.objects.server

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
    private val tags: AssemblyTags
) : BaseTarget(id, overridable, isRemovable, name, photo, autoApplyEverywhere, position) {
    fun internalId() = internalId

    fun tags() = tags
}
