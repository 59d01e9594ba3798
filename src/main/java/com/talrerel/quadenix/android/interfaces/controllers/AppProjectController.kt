package com.talrerel.quadenix.android.interfaces.controllers

import app.controllers.catalog.FragmentManagerHost
import app.navigation.BaseNavigation
import com.talrerel.quadenix.android.activities.fragments.BaseFragment
import com.talrerel.quadenix.android.runtimeObjects.navigation.projects.ProjectNavigationItem
import com.talrerel.quadenix.core.model.objects.runtime.Project
import com.talrerel.quadenix.core.model.objects.runtime.search.generic.projects.ProjectSearch
import java.util.EnumSet

/**
 * The controller of the projects screen: the user's projects, the navigation among the list, the
 * search's results and a project's details, the bottom bar's buttons and the search.
 */
interface AppProjectController : ControllerBase, FragmentManagerHost {
    enum class ProjectButtons { BACK, DELETE, SORT, SEARCH }

    /** Something that happens to a value, posted to the controller. */
    fun interface Event<T> {
        fun post(value: T)
    }

    /** The navigation of the projects screen. */
    abstract class ProjectNavigation(
        containerId: Int,
        listener: NavigationListener<ProjectNavigationItem>,
        provider: FragmentManagerHost,
        key: ControllerBase.ControllerInstanceKey
    ) : BaseNavigation<ProjectNavigationItem>(containerId, listener, provider, key) {
        /** Whether the first item is still to show: always for a new screen, else when none shows. */
        fun needsInitialItem(restored: Boolean) = !restored || hierarchy.isEmpty()
    }

    /** The buttons the current item shows, less those hidden meanwhile (by the search panel). */
    class ButtonStates {
        internal val allowed = EnumSet.noneOf(ProjectButtons::class.java)
        internal val hidden = EnumSet.noneOf(ProjectButtons::class.java)
        internal val highlighted = EnumSet.noneOf(ProjectButtons::class.java)

        fun isDisplayed(button: ProjectButtons) = button in allowed && button !in hidden

        fun isHighlighted(button: ProjectButtons) = button in highlighted
    }

    class State {
        var navigation: ProjectNavigation? = null
        val buttons = ButtonStates()
        private val search = ProjectSearch()

        /** The search the search panel edits. */
        fun search(): ProjectSearch? = search
    }

    fun state(): State

    /** Whether the app offers the button at all. */
    fun isButtonEnabled(button: ProjectButtons): Boolean

    fun hideButton(button: ProjectButtons, animate: Boolean)

    fun restoreButton(button: ProjectButtons)

    fun addListener(listener: Any)

    fun removeListener(listener: Any)

    /** The listeners are told again of the item shown. */
    fun refreshNavigation()

    /** Deletes the projects listed. */
    fun onDeleteButtonClicked()

    val isLoaded: Boolean

    fun loadProjects(mode: BaseFragment.DisplayMode)

    /** Loads the projects again, in the stored order, and follows the search. */
    fun refresh()

    /** The user's projects, or the search's results. */
    fun projects(forSearch: Boolean): List<Project>

    /** A project deleted from its details: it leaves the list. */
    val onProjectDeleted: Event<Project>
}
