package com.talrerel.quadenix.core.model.objects.server

import com.google.common.base.Optional
import com.talrerel.quadenix.core.model.interfaces.Modifiable
import com.talrerel.quadenix.core.model.interfaces.parts.FurniturePart
import com.talrerel.quadenix.core.model.interfaces.parts.PartInstance
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import java.io.Serializable
import java.math.BigDecimal

/**
 * A part of the catalogue (shade or accessory) as placed in a configuration: the instance it
 * fills and the target of type [T] it stands on. Parts sort by position, then name and id.
 */
abstract class BasePart<T : BaseTarget>(
    private val id: Long,
    private val reference: String,
    private val name: String,
    private val description: String?,
    private val family: String?,
    private val price: BigDecimal?,
    private val ecotax: BigDecimal?,
    private val photo: Photo?,
    private val position: Long
) : FurniturePart, Comparable<BasePart<*>>, Serializable, Cloneable {
    private var configuration: Configuration? = null
    private var relationship: PartInstance? = null
    private var parentTarget: T? = null

    /** Places it in the configuration, at the instance, on the target (null: none known). */
    fun place(configuration: Configuration, relationship: PartInstance, parentTarget: T?) {
        this.configuration = configuration
        this.relationship = relationship
        this.parentTarget = parentTarget
    }

    fun configuration(): Configuration = configuration!!

    /** The instance it fills: its parent instance, target and own instance id. */
    fun relationship(): PartInstance = relationship!!

    /** A copy of it, to place elsewhere. */
    @Suppress("UNCHECKED_CAST")
    fun copyToPlace(): BasePart<T> = clone() as BasePart<T>

    /** The instance it fills; null for a part of the catalogue not placed yet. */
    fun relationshipOrNull(): PartInstance? = relationship

    fun parentTarget(): Optional<T> = Optional.fromNullable(parentTarget)

    /** The modifiable it stands on: the furniture or an accessory. */
    fun parentModifiable(): Optional<Modifiable> =
        Optional.fromNullable(configuration().modifiableForInstanceId(relationship().location().parentId, false))

    override fun id() = id

    override fun reference() = reference

    override fun name() = name

    /** Its name after its categories', such as "Fabrics / Linen / Sand". */
    open fun nameWithCategories(): String = name

    fun description(): String? = description

    override fun family(): Optional<String> = Optional.fromNullable(family)

    fun hasPrice() = price != null

    /** Its price, before its catalogue's coefficient; zero without one. */
    open fun price(): BigDecimal = price ?: BigDecimal.ZERO

    fun ecotax(): BigDecimal = ecotax ?: BigDecimal.ZERO

    override fun photo(): Optional<Photo> = Optional.fromNullable(photo)

    override fun compareTo(other: BasePart<*>): Int =
        compareValuesBy(this, other, { it.position }, { it.name }, { it.id })
}
