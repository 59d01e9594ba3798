package com.talrerel.quadenix.core.images

/** How a photo fills its image view: whole inside it, or cropped to cover it. */
enum class ImageScaleType { FIT_CENTER, CENTER_CROP }
