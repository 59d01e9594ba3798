/*
 * Shows one saved project's details (photo, editable fields and custom tags) with buttons to
 * archive it or open it in the 3D configurator. newInstance stores the project id and display mode
 * in the arguments, and the project itself is resolved lazily from them. onAttach picks the
 * controller for the display mode and registers as its listener; onDetach undoes that, so the
 * controller is only usable between the two calls. onCreateView binds a ProjectDetailsView, whose
 * widgets are looked up on first access, and fills it. createTagsView and addTagView then build
 * the tag rows, with the add row kept first.
 */
package com.talrerel.quadenix.android.activities.fragments.projects

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.internal.measurement.AppHelpers
import com.google.common.base.Optional
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.talrerel.quadenix.android.activities.BaseActivity
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase.CatalogVisualization
import com.talrerel.quadenix.core.controller.utils.ConfiguratorNavigation
import io.reactivex.functions.Consumer
import quadenix.core.controller.states.ProjectState
import com.talrerel.quadenix.android.activities.fragments.BaseFragment
import com.talrerel.quadenix.android.interfaces.controllers.AppProjectController
import com.talrerel.quadenix.android.interfaces.controllers.AppProjectListener
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase
import com.talrerel.quadenix.android.optimumambiance.R
import app.glide.request.AnimationStyle
import app.glide.request.ViewAnimator
import com.talrerel.quadenix.android.util.ProjectHelper
import com.talrerel.quadenix.android.util.TagsSuggestionsSubscription
import com.talrerel.quadenix.android.util.ui.ActionButton
import com.talrerel.quadenix.android.util.views.FragmentViewContent
import com.talrerel.quadenix.android.util.views.TalrerelImageView
import com.talrerel.quadenix.android.util.views.InputFactory
import app.wrap.AppContext
import com.talrerel.quadenix.core.model.objects.runtime.LocalTag
import com.talrerel.quadenix.core.model.objects.runtime.Project
import com.talrerel.quadenix.core.images.ImageScaleType as PhotoStyle

class ProjectDetailsFragment : BaseFragment<ProjectDetailsFragment.ProjectDetailsView>(), AppProjectListener {
    /**
     * Set in onAttach and cleared in onDetach; every listener callback dereferences it with !!, so
     * it must only run between those calls.
     */
    private var controller: AppProjectController? = null
    /**
     * Resolved on first read from the "PROJECT_KEY" argument; throws if the arguments are missing
     * or the item manager has no project with that id.
     */
    internal val project: Project by lazy {
        AppContext.itemManager()
            .projectById(arguments!!.getLong("PROJECT_KEY"))!!
    }

    /**
     * Any bulk deletion refreshes the controller.
     */
    override fun onAllProjectsDeleted() {
        controller!!.refresh()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // DRAWER mode selects PROJECTS_IN_DRAWER and any other mode PROJECTS_IN_ACTIVITY, the
        // reverse of the mapping newInstance uses to choose the mode.
        controller = controllers()
            .get(
                if (displayMode() == BaseFragment.DisplayMode.DRAWER) CatalogVisualization.PROJECTS_IN_DRAWER
                else CatalogVisualization.PROJECTS_IN_ACTIVITY
            ) as AppProjectController
        if (controller == null) {
            throw ClassCastException(activity!!.localClassName + " must implement AppProjectController")
        }
        // Paired with removeListener in onDetach.
        controller!!.addListener(this)
        // Projects are loaded only once per controller, not on every attach.
        if (!controller!!.isLoaded) {
            controller!!.loadProjects(displayMode())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState:
    Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_project_details, container, false)
        // Binding comes first so the withViewContent blocks below have a ProjectDetailsView to
        // work on.
        bindViewContent(view, savedInstanceState)
        // The holder gets two action buttons, a top padding, the project's field values, its photo
        // and its tags; e.g. 16 px layout padding plus a 56 px topOffset gives 72 in NORMAL mode,
        // while DRAWER keeps 16.
        withViewContent {viewHolder->
            viewHolder.buttonsContainer.addView(ActionButton.create(
                    inflater,
                    viewHolder.buttonsContainer,
                        AppHelpers.text(viewHolder, R.string.delete),
                    R.drawable.ic_delete,
                    {
                        // Delete does not remove the project here: it marks it archived, then
                        // posts it on the controller's onProjectDeleted.
                        project.archived = true
                        controller!!.onProjectDeleted.post(project)
                    }
                )
                    .root
            )
            // The 3D button loads the project by id with CLEAN_LOAD_PROJECT_NO_TRANSFORMATIONS,
            // and any load error's message is shown by the hosting BaseActivity.
            viewHolder.buttonsContainer.addView(ActionButton.create(
                    inflater,
                    viewHolder.buttonsContainer,
                        AppHelpers.text(viewHolder, R.string.display_in_3d),
                    R.drawable.ic_visualization,
                    {
                        // The whole saved project is loaded, in place of the configurator's one.
                        ConfiguratorNavigation.loadProject(
                            subscriptionManager(), null, Optional.fromNullable(project.id()),
                            ProjectState.LoadMode.CLEAN_LOAD_PROJECT_NO_TRANSFORMATIONS,
                            Consumer { (requireActivity() as BaseActivity).showError(it.message) }
                        )
                    }
                )
                    .root
            )
            //recalculate main container padding, drawer and activity views have different
            // padding (because activity have toolbar)
            val paddingTop = viewHolder.mainContainer.paddingTop +
                    if (displayMode() == BaseFragment.DisplayMode.NORMAL) (requireActivity() as BaseActivity).topOffset()
                    else 0
            // What the activity's bars cover of the content (none when the toolbar stands above
            // it) is added to the layout's existing top padding in NORMAL mode.
            viewHolder.mainContainer.setPadding(
                viewHolder.mainContainer
                    .paddingLeft, paddingTop, viewHolder.mainContainer.paddingRight, viewHolder.mainContainer.paddingBottom
            )
            // editTexts is filled here before createTagsView adds its TAGS entry and before the
            // map is handed to TagsSuggestionsSubscription.
            ProjectHelper.fillProjectInputs(project, viewHolder.editTexts, viewHolder
                .detailsContainer, false)
            //photo
            if (project.photo().isPresent) {
                // Uses the shared glideOptions; thumbnail(.1f) first shows a tenth-size version
                // while the full image loads.
                viewHolder.photo
                    .set(
                        Glide.with(this@ProjectDetailsFragment)
                            .load(project.photo().get())
                            .apply(glideOptions)
                            .thumbnail(.1f)
                    )
            } else {
                // Without a photo no Glide request is made, only the static placeholder.
                viewHolder.photo.setImageResource(R.drawable.placeholder_no_photo)
            }
            //tags
            val enableTags = viewHolder.resources
                .getBoolean(R.bool.enable_project_tags)
            // When the resource flag is false the layout is GONE and createTagsView is skipped, so
            // editTexts gets no TAGS entry.
            viewHolder.tagsLayout.visibility = if (enableTags) View.VISIBLE else View.GONE
            if (enableTags) createTagsView(inflater)
            // Registered under TAGS_SUGGESTIONS whether or not tags are enabled.
            subscriptionManager().add(
                ProjectHelper.Key.TAGS_SUGGESTIONS, TagsSuggestionsSubscription(
                    Optional.of(project),
                    viewHolder.context,
                    viewHolder.editTexts
                )
            )
        }
        return view
    }

    override fun onDetach() {
        // After this, callbacks that reach the !! on controller would throw.
        controller!!.removeListener(this)
        controller = null
        super.onDetach()
    }

    /**
     * Returns false so the back press is not consumed.
     */
    override fun onBackPressed(): Boolean {
        withViewContent {
            viewHolder: ProjectDetailsView ->
        }
        return false
    }

    override fun onBackPressedInDrawer(): Boolean {
        withViewContent {
            viewHolder: ProjectDetailsView ->
        }
        return false
    }

    /**
     * List readiness needs no action here.
     */
    override fun onProjectListReady(forSearch: Boolean) {}
    /**
     * Each single deletion refreshes the controller.
     */
    override fun onProjectDeleted(deletedProject: Project) {
        controller!!.refresh()
    }

    /**
     * Called by the base class to wrap the inflated root in this fragment's holder.
     */
    override fun createViewInternal(root: View): ProjectDetailsView {
        return ProjectDetailsView(root)
    }

    /**
     * Holds the layout's widgets, each found by id on first access, plus the map of input fields
     * keyed by ProjectInputs.
     */
    class ProjectDetailsView(root: View) : FragmentViewContent(root) {

        internal val mainContainer: View by lazy {
            findView(R.id.fragment_project_details_main_container)
        }

        internal val photo: TalrerelImageView by lazy {
            findView(R.id.fragment_project_details_photo) as TalrerelImageView
        }

        internal val detailsContainer: ViewGroup by lazy {
            findView(R.id.fragment_project_details_input_container) as ViewGroup
        }

        internal val buttonsContainer: ViewGroup by lazy {
            findView(R.id.fragment_project_details_buttons_container) as ViewGroup
        }

        internal val tagsContainer: ViewGroup by lazy {
            findView(R.id.fragment_project_details_tags_container) as ViewGroup
        }

        internal val tagsLayout: View by lazy {
            findView(R.id.fragment_project_details_tags_layout)
        }

        /**
         * Filled by fillProjectInputs and createTagsView, read by TagsSuggestionsSubscription,
         * emptied in free.
         */
        internal val editTexts: HashMap<ProjectHelper.ProjectInputs, EditText> = HashMap<ProjectHelper.ProjectInputs,
                EditText>()

        /**
         * Nothing to bind eagerly because every widget is looked up lazily.
         */
        override fun bindViews(savedState: Bundle?) {}

        /**
         * Clearing the map drops references to the EditTexts when the view content is released.
         */
        override fun free() {
            editTexts.clear()
        }
    }

    /**
     * Builds the tags area: the add row goes in first, then one row per CUSTOM tag.
     */
    private fun createTagsView(inflater: LayoutInflater) {
        withViewContent {v->
            //first add tag view (first child)
            val addView = inflater.inflate(R.layout.item_tag_add, v.tagsContainer, false)
            //create input
            val inputContainer:ViewGroup = addView.requireViewById(R.id.item_tag_add_input_container)
            // Builds a non-optional autocomplete input with the keyword label.
            val inputEditFactory = InputFactory.create(
                    inputContainer,
                        AppHelpers.text(v, R.string.keyword),
                    false,
                    InputFactory.Kind.AUTOCOMPLETE_TEXT,
                    null
                )
            // Stored under TAGS in the same map the other project inputs use.
            v.editTexts[ProjectHelper.ProjectInputs.TAGS] = inputEditFactory.editText()
            inputContainer.addView(inputEditFactory.layout())
            //click listener for add button
            addView.requireViewById<View>(R.id.item_tag_add)
                .setOnClickListener(TagAddClick(this, v, inputEditFactory))
            // At this point the add row is the container's first child, which addTagView relies
            // on.
            v.tagsContainer.addView(addView)
            //add tags
            for (tag: LocalTag in project.tagsOfCategory(LocalTag.ProjectTagCategory.CUSTOM)) {
                // Each tag is inserted at index 1, so tags A, B, C end up as add row, C, B, A.
                addTagView(inflater, tag)
            }
        }
    }

    /**
     * Inflates one tag row showing the name, with a delete control bound to that row, and animates
     * it in.
     */
    internal fun addTagView(inflater: LayoutInflater, tag: LocalTag) {
        withViewContent {v->
            val view = inflater.inflate(R.layout.item_tag, v.tagsContainer, false)
            val tagName: TextView = view.requireViewById(R.id.item_tag_name)
            val deleteView: View = view.requireViewById(R.id.item_tag_delete)
            tagName.text = tag.name
            // The delete handler receives the row so it can act on that row alone.
            deleteView.setOnClickListener(TagDeleteClick(this, v, view))
            // Index 1 keeps the add row at index 0 and puts the newest tag directly under it.
            v.tagsContainer.addView(view, 1) //after add view
            // The row expands in height instead of appearing at once.
            ViewAnimator.of(view, AnimationStyle.EXPAND_HEIGHT).start()
        }
    }

    companion object {
        /**
         * Shared by every instance: fit-centre scaling, default downsampling, no crossfade, with
         * placeholder and error drawables.
         */
        private val glideOptions: RequestOptions =
            AppHelpers.glideOptions(PhotoStyle.FIT_CENTER)
                .downsample(DownsampleStrategy.DEFAULT)
                .dontAnimate()
                .placeholder(R.drawable.placeholder_no_photo)
                .error(R.drawable.placeholder_photo_error)

        /**
         * PROJECTS_IN_ACTIVITY gives NORMAL mode and any other value DRAWER, which onAttach maps
         * back to a controller.
         */
        fun newInstance(targetedController: CatalogVisualization, projectId: Long): ProjectDetailsFragment {
            val fragment = ProjectDetailsFragment()
            val arguments = Bundle()
            BaseFragment.fillArguments(
                arguments,
                if (targetedController == CatalogVisualization.PROJECTS_IN_ACTIVITY) BaseFragment.DisplayMode.NORMAL else BaseFragment.DisplayMode.DRAWER,
                null
            )
            // This key must match the one the lazy project property reads.
            arguments.putLong("PROJECT_KEY", projectId)
            fragment.arguments = arguments
            return fragment
        }
    }
}
