package com.talrerel.quadenix.core.model.objects.server

import java.io.Serializable

/**
 * A collection of a catalogue: furniture of several categories sold under one name.
 */
class Collection(private val id: Long, private val catalogId: Long, private val name: String) : Serializable {
    fun id() = id

    fun catalogId() = catalogId

    fun name() = name
}
