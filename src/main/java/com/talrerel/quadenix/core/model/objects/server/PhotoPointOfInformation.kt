package com.talrerel.quadenix.core.model.objects.server

import com.talrerel.quadenix.core.tools.tools_3d.Point2D
import java.io.Serializable

/**
 * A point of interest of a photo: where it is, in the photo's pixels, and the furniture it shows.
 */
class PhotoPointOfInformation(val id: Int, val location: Point2D, val furnitureId: Long) : Serializable
