package app.sdk.core.preferences

import com.talrerel.quadenix.core.model.enums.project.ProjectSorting

/**
 * Values used when a stored setting is out of range.
 */
object PreferenceDefaults {
    fun projectSorting() = ProjectSorting.DATE
}
