/*
 * Drives the projects screen. attach installs a fresh navigation in the given container, whose
 * items map to a project list, a search-result list or a project's details. Each navigation change
 * recomputes the allowed and highlighted bottom-bar buttons before the listeners hear of it.
 * loadProjects reads the user's projects from storage, sorts them and filters the search results
 * with the state's current search; it runs again after each attach and on every refresh. Listeners
 * are held as Any, and each notification picks out only those that implement the matching
 * interface; deleting archives projects, then refreshes or steps back.
 */
package com.talrerel.quadenix.android.activities.controllers

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.glide.request.AnimationDirection
import app.wrap.AppContext
import com.talrerel.quadenix.android.activities.fragments.BaseFragment
import com.talrerel.quadenix.android.activities.fragments.projects.ProjectDetailsFragment
import com.talrerel.quadenix.android.activities.fragments.projects.ProjectListFragment
import com.talrerel.quadenix.android.interfaces.controllers.AppProjectController
import com.talrerel.quadenix.android.interfaces.controllers.AppProjectController.ProjectButtons
import com.talrerel.quadenix.android.interfaces.controllers.AppProjectListener
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase
import com.talrerel.quadenix.android.interfaces.controllers.NavigationButtonsListener
import com.talrerel.quadenix.android.interfaces.controllers.NavigationListener
import com.talrerel.quadenix.android.runtimeObjects.navigation.projects.ProjectNavigationItem
import com.talrerel.quadenix.android.runtimeObjects.navigation.projects.ProjectNavigationItem.Type
import com.talrerel.quadenix.core.controller.controllers.BaseControllerImpl
import com.talrerel.quadenix.core.datalayer.DataLayer
import com.talrerel.quadenix.core.model.objects.runtime.ItemSorting
import com.talrerel.quadenix.core.model.objects.runtime.Project
import app.storage.cart.ProjectStorage

/**
 * The controller of the projects screen: it loads the user's projects in the stored order, keeps
 * the navigation shown in the projects fragment's container and the bottom bar's states, and
 * tells its fragments.
 */
class ProjectControllerImpl(key: ControllerBase.ControllerInstanceKey) :
    BaseControllerImpl(key), AppProjectController, NavigationListener<ProjectNavigationItem> {

    /**
     * Shared with the fragments through state(): it holds the navigation, the search and the
     * button sets.
     */
    private val state = AppProjectController.State()
    private val listeners = ArrayList<Any>()
    private var fragmentManager: FragmentManager? = null
    /**
     * All of the user's projects, sorted; results holds the subset that matches the current
     * search, and is empty when the search is empty.
     */
    private var projects = emptyList<Project>()
    private var results = emptyList<Project>()

    override var isLoaded = false
        private set

    override fun state() = state

    override fun fragmentManager() = fragmentManager

    /** The projects fragment gives its container: a new navigation shows there. */
    override fun attach(containerId: Int, placement: BaseFragment.DisplayMode, manager: FragmentManager) {
        setMode(placement)
        fragmentManager = manager
        attached = true
        // The screen shown again loads the projects again
        isLoaded = false
        // Ends the previous navigation before replacing it, so only one navigation drives the
        // container.
        state.navigation?.finish()
        state.navigation = object : AppProjectController.ProjectNavigation(containerId, this, this, instanceKey) {
            // The tag joins type and project id, e.g. PROJECT_42 for project 42 and
            // PROJECT_LIST_null for the list, so each project gets its own fragment tag.
            override fun getTag(item: ProjectNavigationItem?) = "${item?.type}_${item?.projectId}"

            // Needs a non-null item, PROJECT items need a projectId, and the key must be a
            // CatalogVisualization; every other type shows the list, flagged as search results for
            // SEARCH_RESULT.
            override fun generateFragment(item: ProjectNavigationItem?): Fragment = when (item!!.type) {
                Type.PROJECT -> ProjectDetailsFragment.newInstance(instanceKey as ControllerBase.CatalogVisualization, item.projectId!!)
                else -> ProjectListFragment.newInstance(instanceKey, item.type == Type.SEARCH_RESULT)
            }
        }
    }

    override fun addListener(listener: Any) {
        if (listener !in listeners) listeners.add(listener)
    }

    override fun removeListener(listener: Any) {
        listeners.remove(listener)
    }

    /**
     * Enablement is not tracked: every button counts as enabled.
     */
    override fun isButtonEnabled(button: ProjectButtons) = true

    override fun hideButton(button: ProjectButtons, animate: Boolean) {
        // hidden is kept apart from allowed, so updateButtonStates, which clears allowed and
        // highlighted, does not undo a hide.
        state.buttons.hidden.add(button)
        notifyButtons()
    }

    override fun restoreButton(button: ProjectButtons) {
        state.buttons.hidden.remove(button)
        notifyButtons()
    }

    override fun onNavigationChanged(item: ProjectNavigationItem, direction: AnimationDirection?) {
        // Buttons are recomputed before the listeners hear of the change, so they read the new
        // states.
        updateButtonStates(item)
        listeners.filterIsInstance<NavigationListener<ProjectNavigationItem>>().forEach { it.onNavigationChanged(item, direction) }
        notifyButtons()
    }

    override fun refreshNavigation() {
        state.navigation?.current?.let { onNavigationChanged(it, null) }
    }

    /** The list shows Delete while it has projects; back, sort and search show above the details. */
    private fun updateButtonStates(item: ProjectNavigationItem) = with(state.buttons) {
        // Loads on the first change after attach, because projects() decides whether Delete is
        // allowed.
        if (!isLoaded) loadProjects(mode)
        // Example: on PROJECT_LIST with 3 projects, allowed is DELETE, SORT, SEARCH; on
        // SEARCH_RESULT with no matches it is BACK, SORT, SEARCH, with SEARCH highlighted; on
        // PROJECT it is only BACK.
        allowed.clear()
        if (item.type != Type.PROJECT_LIST) allowed.add(ProjectButtons.BACK)
        if (item.type != Type.PROJECT) {
            if (projects(item.type == Type.SEARCH_RESULT).isNotEmpty()) allowed.add(ProjectButtons.DELETE)
            allowed.add(ProjectButtons.SORT)
            allowed.add(ProjectButtons.SEARCH)
        }
        highlighted.clear()
        if (item.type == Type.SEARCH_RESULT) highlighted.add(ProjectButtons.SEARCH)
    }

    private fun notifyButtons() {
        // Nothing is sent until the navigation has a current item.
        val current = state.navigation?.current ?: return
        listeners.filterIsInstance<NavigationButtonsListener<ProjectNavigationItem>>().forEach { it.updateButtons(current) }
    }

    override fun loadProjects(mode: BaseFragment.DisplayMode) {
        setMode(mode)
        projects = ItemSorting.sortProjects(DataLayer.projectStorage().userProjects())
        // Requires the state to hold a search; an empty search gives no results, otherwise the
        // results keep the sorted order.
        val search = state.search()!!
        results = if (search.isEmpty()) emptyList() else projects.filter(search::matches)
        isLoaded = true
    }

    override fun refresh() {
        loadProjects(mode)
        val navigation = state.navigation
        val current = navigation?.current
        // An applied search shows its results; an empty one goes back to the list
        if (current != null && !state.search()!!.isEmpty() && current.type == Type.PROJECT_LIST) {
            navigation.displayItem(ProjectNavigationItem(Type.SEARCH_RESULT))
        } else if (current != null && state.search()!!.isEmpty() && current.type == Type.SEARCH_RESULT) {
            navigation.back()
        } else if (current != null) {
            // Otherwise the item shown stays, so only the buttons are recomputed.
            updateButtonStates(current)
            notifyButtons()
        }
        // current was read before any displayItem or back above, so the flag describes the item
        // shown before that move; listeners are told even when there is no navigation.
        listeners.filterIsInstance<AppProjectListener>().forEach { it.onProjectListReady(current?.type == Type.SEARCH_RESULT) }
    }

    override fun projects(forSearch: Boolean) = if (forSearch) results else projects

    override fun onDeleteButtonClicked() {
        // Delete acts on what is shown: the search results on the results screen, otherwise every
        // project.
        val forSearch = state.navigation?.current?.type == Type.SEARCH_RESULT
        // The list is replaced only by the refresh below, so archiving does not change the list
        // being walked.
        projects(forSearch).forEach(::archive)
        listeners.filterIsInstance<AppProjectListener>().forEach { it.onAllProjectsDeleted() }
        refresh()
    }

    override val onProjectDeleted = AppProjectController.Event<Project> { project ->
        archive(project)
        listeners.filterIsInstance<AppProjectListener>().forEach { it.onProjectDeleted(project) }
        val current = state.navigation?.current
        // When the deleted project's details are open, the navigation steps back off them.
        if (current?.type == Type.PROJECT && current.projectId == project.id()) state.navigation?.back()
    }

    /** A deleted project is kept out of the user's list; the cart may still show it. */
    private fun archive(project: Project) {
        project.archived = true
        // Saves the archived flag through the item manager with default save options.
        AppContext.itemManager().configure(project, null, ProjectStorage.SaveOptions())
    }
}
