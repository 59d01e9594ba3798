package com.talrerel.quadenix.core.model.objects.server.upload

/**
 * An object sent to the API as one map of key-values under its attribute name.
 */
interface SendableObject : Sendable {
    fun toSimpleMap(): MutableMap<String, Any>
}
