package com.talrerel.quadenix.core.model.enums.project

/**
 * What a project's furniture stands in: nothing, a 3D room, photos the user took, or a white-page
 * capture (final or draft).
 */
enum class EnvironmentType {
    NONE,
    ROOM_3D,
    USER_CAPTURE,
    WHITEPAGE_CAPTURE,
    WHITEPAGE_DRAFT
}
