package com.talrerel.quadenix.core.model.objects.server

import com.google.common.base.Optional
import java.io.Serializable

/**
 * A collection of a catalogue: furniture of several categories sold under one name, with the
 * technical information they share.
 */
class Collection(
    private val id: Long,
    private val catalogId: Long,
    private val name: String,
    private val technicalInformation: String? = null
) : Serializable {
    fun id() = id

    fun catalogId() = catalogId

    fun name() = name

    /** Its technical information, shown on its furniture's datasheets, if it has any. */
    fun technicalInformation(): Optional<String> = Optional.fromNullable(technicalInformation?.takeIf { it.isNotEmpty() })
}
