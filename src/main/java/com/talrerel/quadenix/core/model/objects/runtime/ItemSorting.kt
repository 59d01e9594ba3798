package com.talrerel.quadenix.core.model.objects.runtime

import com.talrerel.quadenix.core.model.application.Model
import com.talrerel.quadenix.core.model.enums.project.ProjectSorting

/** The order of the user's lists, read from the preferences once and kept until invalidated. */
object ItemSorting {
    private var projectSorting: ProjectSorting? = null

    /** The model app's project sorting. */
    fun projectSorting(): ProjectSorting = projectSorting ?: Model.instance().projectSorting().also { projectSorting = it }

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
