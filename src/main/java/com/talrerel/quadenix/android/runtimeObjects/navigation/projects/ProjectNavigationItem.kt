/*
 * Identifies one level of the projects screen's navigation and gives the title shown for it; as a
 * data class, two items are equal when their type and project id match.
 */
package com.talrerel.quadenix.android.runtimeObjects.navigation.projects

import android.content.Context
import app.navigation.BaseNavigation
import app.wrap.AppContext
import com.talrerel.quadenix.android.optimumambiance.R

/** A level of the projects screen: the list, the search's results, or one project's details. */
data class ProjectNavigationItem(val type: Type, val projectId: Long? = null) : BaseNavigation.NavigationItem {
    enum class Type { PROJECT_LIST, SEARCH_RESULT, PROJECT }

    /**
     * Only the list is the root, so search results and a project sit above it.
     */
    override fun isRoot() = type == Type.PROJECT_LIST

    fun getTitle(context: Context): CharSequence = when (type) {
        Type.PROJECT_LIST -> context.getString(R.string.projects)
        Type.SEARCH_RESULT -> context.getString(R.string.search_results)
        // This type needs a project id, and a null one throws; an unknown id falls back to the
        // generic project label.
        Type.PROJECT -> AppContext.itemManager().projectById(projectId!!)?.name() ?: context.getString(R.string.project)
    }
}
