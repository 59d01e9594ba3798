package com.talrerel.quadenix.core.model.objects.server

import com.google.common.base.Optional
import java.io.Serializable

/**
 * The company the catalogues belong to: whether the catalogue screens show its background photo.
 */
class Company(displayCatalogBackground: Boolean, val catalogBackground: Optional<Photo>) : Serializable {
    val isDisplayCatalogBackground = displayCatalogBackground
}
