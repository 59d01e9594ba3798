package com.talrerel.quadenix.core.model.objects.server

import com.google.common.base.Optional
import com.talrerel.quadenix.core.model.enums.enums_3d.ModelType
import com.talrerel.quadenix.core.model.interfaces.Modifiable
import com.talrerel.quadenix.core.tools.Pair
import java.math.BigDecimal
import java.util.EnumMap

/**
 * An accessory placed on the furniture or on another accessory. It has targets of its own: zones
 * for shades, locations for accessories, filled from its containers (dressing, assembly).
 */
class Accessory(
    id: Long,
    reference: String,
    name: String,
    description: String?,
    family: String?,
    price: BigDecimal?,
    ecotax: BigDecimal?,
    photo: Photo?,
    position: Long,
    private val categories: String?,
    private val surface: BigDecimal?,
    val isModular: Boolean,
    private val containerIds: Map<Modifiable.ModifiableType, Long> = emptyMap()
) : BasePart<AssemblyLocation>(id, reference, name, description, family, price, ecotax, photo, position), Modifiable {
    private val targets = EnumMap<Modifiable.ModifiableType, MutableMap<Long, BaseTarget>>(Modifiable.ModifiableType::class.java)

    override fun partType() = ModelType.accessory

    override fun nameWithCategories(): String =
        if (categories.isNullOrEmpty()) name() else "${categories.replace("|", ", ")} / ${name()}"

    /** The surface it covers (a floor tile's), if known. */
    fun surface(): Optional<BigDecimal> = Optional.fromNullable(surface)

    /** The instance id the parts standing on it name as their parent. */
    override fun idAsParent(): Long = relationship().id()

    override fun level(): Long = relationship().location().level

    override fun parentLocation(): Optional<AssemblyLocation> = parentTarget()

    override val isConstructionDataReady: Boolean
        get() = containerIds.keys.all(targets::containsKey)

    override val fileableInfo: Pair<String, Long>
        get() = Pair("accessories", id())

    override fun containerId(type: Modifiable.ModifiableType?): Optional<Long> = Optional.fromNullable(containerIds[type])

    @Suppress("UNCHECKED_CAST")
    override fun <T : BaseTarget> targets(type: Modifiable.ModifiableType?): MutableMap<Long, T> =
        targets.getOrPut(type) { LinkedHashMap() } as MutableMap<Long, T>

    /** Its targets of this type, in their order. */
    fun <T : BaseTarget> allTargets(type: Modifiable.ModifiableType): List<T> = targets<T>(type).values.sorted()
}
