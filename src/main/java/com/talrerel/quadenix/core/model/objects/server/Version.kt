package com.talrerel.quadenix.core.model.objects.server

/**
 * The server's version row: the marker and video URLs and the features it turns on.
 */
class Version(
    val displayedMarkerUrl: String?,
    val markerUrl: String?,
    val videoUrl: String?,
    val displayAdvancedSettings: Boolean,
    val displayCart: Boolean,
    val displayMainCategories: Boolean,
    val displayPoic: Boolean,
    val displayPoii: Boolean,
    val displayPrimaryButton: Boolean,
    val displayProjects: Boolean,
    val displaySecondaryButton: Boolean,
    val displayWebLinkIn3d: Boolean,
    val displayWip: Boolean,
    val enableArOnRoom: Boolean,
    val enableDefaultShadeCategory: Boolean,
    val enableI3dbVersion: Boolean,
    val enableInteractiveMenu: Boolean,
    val enableMultimeuble: Boolean,
    val enableMultimeubleWithoutRoom: Boolean,
    val enablePoiHiding: Boolean,
    val enableProApp: Boolean,
    val enableUserCaptures: Boolean
)
