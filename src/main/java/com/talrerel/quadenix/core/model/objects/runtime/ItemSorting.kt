package com.talrerel.quadenix.core.model.objects.runtime

import com.talrerel.common.utils.preferences.sorting.DefaultSortings
import com.talrerel.quadenix.core.model.enums.project.ProjectSorting
import sdk.preferences.Preferences

/** The order of the user's lists, read from the preferences once and kept until invalidated. */
object ItemSorting {
    private var projectSorting: ProjectSorting? = null

    /** The stored "PROJECT_SORTING", by its ordinal, else the default. */
    fun projectSorting(): ProjectSorting = projectSorting
        ?: ((Preferences.instance.value("PROJECT_SORTING") as? Int)?.let { ProjectSorting.values().getOrNull(it) }
            ?: DefaultSortings.projectSorting()).also { projectSorting = it }

    /** The stored sorting is read again on the next call. */
    fun invalidateProjectSorting() {
        projectSorting = null
    }

    /** The projects in this order: DATE is the newest first, NAME from A, PRICE the cheapest first. */
    fun sortProjects(newestFirst: List<Project>): List<Project> = when (projectSorting()) {
        ProjectSorting.DATE -> newestFirst
        ProjectSorting.DATE_INVERSED -> newestFirst.reversed()
        ProjectSorting.NAME -> newestFirst.sortedBy { it.name().orEmpty().lowercase() }
        ProjectSorting.NAME_INVERSED -> newestFirst.sortedByDescending { it.name().orEmpty().lowercase() }
        ProjectSorting.PRICE -> newestFirst.sortedBy { it.totalPrice }
        ProjectSorting.PRICE_INVERSED -> newestFirst.sortedByDescending { it.totalPrice }
    }
}
