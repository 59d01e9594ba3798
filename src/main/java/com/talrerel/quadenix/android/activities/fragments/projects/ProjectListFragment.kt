/*
 * Lists the projects held by the fragment's target controller: the user's own, or a search's
 * results when the FOR_SEARCH argument is true. The fragment is the controller's listener from
 * attach to detach. Each list, delete or delete-all callback rebuilds the adapter from the
 * controller's current list and toggles the empty view. Rows show a name and a price, and a tap
 * asks the controller's navigation to display that project.
 */
package com.talrerel.quadenix.android.activities.fragments.projects

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talrerel.quadenix.android.activities.fragments.BaseFragment
import com.talrerel.quadenix.android.interfaces.controllers.AppProjectController
import com.talrerel.quadenix.android.interfaces.controllers.AppProjectListener
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.runtimeObjects.navigation.projects.ProjectNavigationItem
import com.talrerel.quadenix.android.util.views.FragmentViewContent
import com.talrerel.quadenix.core.controller.application.ControllerApp
import com.talrerel.quadenix.core.model.objects.runtime.Project
import com.talrerel.quadenix.core.model.utils.PriceUtils

/**
 * The user's projects, or the search's results, in the stored order: a project opens its details.
 */
class ProjectListFragment : BaseFragment<ProjectListFragment.ProjectListView>(R.layout.fragment_project_list), AppProjectListener {
    /**
     * Non-null only between onAttach and onDetach. The !! uses rely on the view and the callbacks
     * happening in that window.
     */
    private var controller: AppProjectController? = null

    /**
     * Read from the arguments at each access, and throws when there are none. newInstance always
     * sets them.
     */
    private val forSearch: Boolean
        get() = requireArguments().getBoolean(FOR_SEARCH)

    class ProjectListView(root: View) : FragmentViewContent(root) {
        internal val list = findView(R.id.fragment_project_list_recycler) as RecyclerView
        internal val empty = findView(R.id.fragment_project_list_empty)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        controller = (controllers().get(targetController()!!) as AppProjectController).also { it.addListener(this) }
    }

    override fun onDetach() {
        controller!!.removeListener(this)
        controller = null
        super.onDetach()
    }

    override fun createViewInternal(root: View) = ProjectListView(root)

    override fun initView(views: ProjectListView, savedState: Bundle?) {
        views.list.layoutManager = LinearLayoutManager(context)
        // Loads only when the controller has not loaded yet. The list is still shown at once,
        // possibly empty, and is redrawn by onProjectListReady.
        if (!controller!!.isLoaded) controller!!.loadProjects(displayMode())
        showProjects()
    }

    private fun showProjects() = withViews {
        val projects = controller!!.projects(forSearch)
        empty.visibility = if (projects.isEmpty()) View.VISIBLE else View.GONE
        // Builds a new adapter each time, so every row is bound again.
        list.adapter = ProjectAdapter(projects)
    }

    override fun refreshContent(vararg refreshables: ControllerApp.Refreshable) {
        // No refreshables means refresh everything; otherwise only PROJECTS triggers a refresh.
        // When detached there is no controller, and nothing happens.
        if (controller != null && (refreshables.isEmpty() || ControllerApp.Refreshable.PROJECTS in refreshables)) controller!!.refresh()
    }

    /**
     * The event's forSearch is not checked. The list shown stays the one chosen by the argument.
     */
    override fun onProjectListReady(forSearch: Boolean) = showProjects()

    override fun onProjectDeleted(deletedProject: Project) = showProjects()

    override fun onAllProjectsDeleted() = showProjects()

    private inner class ProjectAdapter(private val projects: List<Project>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = projects.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_project, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val project = projects[position]
            holder.itemView.requireViewById<TextView>(R.id.item_project_name).text = project.name() ?: getString(R.string.project)
            holder.itemView.requireViewById<TextView>(R.id.item_project_price).text =
                PriceUtils.priceAsString(project.basicConfigurations().firstOrNull()?.catalog(), project.totalPrice)
            holder.itemView.setOnClickListener {
                // The safe calls make a tap after detach do nothing.
                controller?.state()?.navigation?.displayItem(ProjectNavigationItem(ProjectNavigationItem.Type.PROJECT, project.id()))
            }
        }
    }

    companion object {
        private const val FOR_SEARCH = "FOR_SEARCH"

        fun newInstance(key: ControllerBase.ControllerInstanceKey, forSearch: Boolean) = ProjectListFragment().apply {
            // The key must be a CatalogVisualization, or the cast throws. Its drawer flag picks
            // the DRAWER or NORMAL display mode.
            arguments = fillArguments(Bundle(), if ((key as ControllerBase.CatalogVisualization).isInDrawer) DisplayMode.DRAWER else DisplayMode.NORMAL, key)
                .apply { putBoolean(FOR_SEARCH, forSearch) }
        }
    }
}
