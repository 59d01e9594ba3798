package com.talrerel.quadenix.core.model.objects.runtime.api

/**
 * One request of the catalogue's content to the content server: the rows of one resource.
 */
class ApiCall(val resource: String) {
    /** Its address on the server at this base address. */
    fun url(baseUrl: String) = baseUrl.trimEnd('/') + "/api/" + resource + ".json"
}
