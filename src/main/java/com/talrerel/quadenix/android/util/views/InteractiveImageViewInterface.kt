package com.talrerel.quadenix.android.util.views

import com.talrerel.quadenix.core.model.objects.server.PhotoPointOfInformation

/** An image whose point of interest can be selected from outside. */
interface InteractiveImageViewInterface {
    fun onPOISelected(poi: PhotoPointOfInformation?)
}

/** Told when a point of interest is selected on an image; null when none is. */
interface InteractiveImageViewListener {
    fun notifyPOISelected(origin: InteractiveImageViewInterface?, poi: PhotoPointOfInformation?)
}
