/*
 * Four named load levels, with no data or behavior attached.
 */
package app.datalayer.utils

enum class LoadLevel {
    ALL,
    REQUIRED,
    REQUIRED_WITH_MINIMAL_DATA,
    REQUIRED_WITH_PHOTOS
}
