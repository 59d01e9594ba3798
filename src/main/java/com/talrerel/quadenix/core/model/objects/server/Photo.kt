package com.talrerel.quadenix.core.model.objects.server

import java.io.Serializable

/**
 * A photo of the catalogue with its points of interest.
 */
class Photo(private val document: Document, private val pois: List<PhotoPointOfInformation>) : Serializable {
    fun asDocument() = document

    /** Its document's URL. */
    fun url() = document.url()

    fun pois() = pois
}
