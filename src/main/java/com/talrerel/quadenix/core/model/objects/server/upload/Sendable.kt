package com.talrerel.quadenix.core.model.objects.server.upload

/**
 * Represents an object that can be sent to the API. This object has a name that should be the same as the key used by the API
 */
interface Sendable {
    /**
     * What name to use in the JSON object
     *
     * @return object name
     */
    fun attributeName(): String
}
