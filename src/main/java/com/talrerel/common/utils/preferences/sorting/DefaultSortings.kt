package com.talrerel.common.utils.preferences.sorting

import com.talrerel.quadenix.core.model.enums.project.ProjectSorting

/** The orders of the lists before the user picks one. */
object DefaultSortings {
    fun projectSorting() = ProjectSorting.DATE
}
