package com.talrerel.quadenix.core.model.enums.application

/**
 * The app's private directories.
 */
enum class DirectoryType {
    CACHE,
    USER_CAPTURE,
    USER_CAPTURE_MASK,
    PROJECT_SCREENSHOT,
    TEMP
}
