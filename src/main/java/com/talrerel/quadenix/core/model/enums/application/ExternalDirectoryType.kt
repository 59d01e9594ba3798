package com.talrerel.quadenix.core.model.enums.application

/**
 * Directories in shared storage.
 */
enum class ExternalDirectoryType {
    SCREENSHOTS,
    DOWNLOADS,
    DOWNLOADS_GENERAL
}
