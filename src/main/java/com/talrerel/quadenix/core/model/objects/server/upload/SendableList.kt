package com.talrerel.quadenix.core.model.objects.server.upload

/**
 * Interface for objects that, in the simple Map for API calls, should be transformed into a list of maps (not a
 * simple map with key-values).
 */
interface SendableList : Sendable {
    /**
     * Each map becomes one list entry under attributeName(). A single map is allowed.
     */
    fun toSimpleMaps(): List<Map<String, Any>>
}
