package com.talrerel.quadenix.core.model.enums.enums_3d

/**
 * How furniture is shown in 3D: augmented reality, a free 3D viewer, or over a captured photo.
 */
enum class Mode3d(private val serverValue: String, private val displayCapture: Boolean) {
    AR("ar", false),
    VIEWER("viewer", false),
    FREEZE("freeze", true),
    FREEZE_WHITE_PAGE("freeze_white_page", true),
    FREEZE_PRECOMPUTED("freeze_precomputed", true);

    fun serverValue() = serverValue

    /** Whether the mode shows the furniture over a captured photo. */
    fun displayCapture() = displayCapture

    companion object {
        /** The mode with this server value, or null. */
        @JvmStatic
        fun fromValue(value: String?): Mode3d? = values().firstOrNull { it.serverValue == value }
    }
}
