package com.talrerel.quadenix.core.model.objects.runtime

import com.talrerel.quadenix.core.model.interfaces.parts.PartInstance
import com.talrerel.quadenix.core.model.objects.server.BasePart

/**
 * The parts of one kind placed in a configuration, by the instance they fill, in the order they
 * were placed.
 */
class PartMap<T : BasePart<*>> private constructor(private val parts: LinkedHashMap<PartInstance, T>) :
    Map<PartInstance, T> by parts, java.io.Serializable {
    constructor() : this(LinkedHashMap())

    /** The parts. */
    @JvmName("parts")
    fun values(): Collection<T> = parts.values

    /** Places the part at its instance, in place of the one there. */
    fun put(part: T) {
        parts[part.relationship()] = part
    }

    /** Takes away the part that fills the instance, if any. */
    fun remove(instance: PartInstance): T? = parts.remove(instance)
}
