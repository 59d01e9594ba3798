/*
 * Shows a navigable list of projects with a breadcrumb title, a bottom bar of back, delete, sort
 * and search buttons, and a collapsible search panel. On attach, the fragment picks an
 * AppProjectController according to its display mode and registers itself as its listener. The
 * controller then calls back with navigation changes and button updates, which the fragment turns
 * into title, navigation icon, button visibility and panel state. ProjectFragmentView builds the
 * search fields and the button bar once per view binding. ProjectSearchView maps the search inputs
 * for tag suggestions. Sorting is chosen in a SortingDialog and stored as a preference before the
 * projects are invalidated.
 */
package com.talrerel.quadenix.android.activities.fragments.projects

import android.content.Context
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.content.res.AppCompatResources
import com.google.android.gms.internal.measurement.AppHelpers
import com.google.common.base.Optional
import com.google.common.collect.Lists
import sdk.preferences.Preferences
import com.talrerel.common.utils.preferences.sorting.DefaultSortings
import com.talrerel.quadenix.android.activities.BaseActivity
import com.talrerel.quadenix.android.activities.fragments.BaseFragment
import com.talrerel.quadenix.android.activities.fragments.dialogs.SortingDialog
import com.talrerel.quadenix.android.interfaces.controllers.AppProjectButtonListener
import com.talrerel.quadenix.android.interfaces.controllers.AppProjectController
import com.talrerel.quadenix.android.interfaces.controllers.AppProjectController.ProjectButtons
import com.talrerel.quadenix.android.interfaces.controllers.BaseNavigationController
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase.CatalogVisualization
import com.talrerel.quadenix.android.interfaces.controllers.NavigationButtonsListener
import com.talrerel.quadenix.android.interfaces.controllers.NavigationListener
import com.talrerel.quadenix.android.interfaces.dialogs.OnSortingValidated
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.runtimeObjects.navigation.projects.ProjectNavigationItem
import app.glide.request.AnimationDirection
import app.glide.request.AnimationType as AnimationMode
import com.talrerel.quadenix.android.activities.RefreshUtils
import com.talrerel.quadenix.android.activities.navigation.NavigationAction
import com.talrerel.quadenix.android.util.ColorHelper
import com.talrerel.quadenix.android.util.NavigationClickableSpan
import com.talrerel.quadenix.android.util.ProjectHelper
import com.talrerel.quadenix.android.util.TagsSuggestionsSubscription
import app.glide.request.AnimationStyle as TransitionType
import com.talrerel.quadenix.android.util.ViewUtils
import com.talrerel.quadenix.android.util.hideKeyboard
import com.talrerel.quadenix.android.util.views.FragmentViewContent
import com.talrerel.quadenix.android.util.views.TalrerelImageButton
import com.talrerel.quadenix.android.util.views.TalrerelTintedView as TintableButton
import com.talrerel.quadenix.core.controller.application.ControllerApp
import com.talrerel.quadenix.core.model.enums.fields.FieldSearchType
import com.talrerel.quadenix.core.model.enums.fields.FieldType
import com.talrerel.quadenix.core.model.enums.project.ProjectSorting
import com.talrerel.quadenix.core.model.enums.project.SearchField
import com.talrerel.quadenix.core.model.objects.runtime.ItemSorting
import com.talrerel.quadenix.core.model.objects.runtime.search.generic.Field
import com.talrerel.quadenix.core.model.objects.runtime.search.generic.projects.ProjectField
import java.util.ArrayList
import java.util.HashMap

class ProjectFragment :
    BaseFragment<ProjectFragment.ProjectFragmentView>(),
    AppProjectButtonListener,
    NavigationListener<ProjectNavigationItem>,
    NavigationButtonsListener<ProjectNavigationItem>,
    OnSortingValidated {

    /**
     * Set in onAttach and cleared in onDetach, so every `controller!!` in this class assumes the
     * fragment is attached. handleBackRequest and onNavigationChanged instead use safe calls and
     * fall back when it is null.
     */
    private var controller: AppProjectController? = null

    /**
     * Breadcrumb of the navigation hierarchy, every level but the last one linking back to itself.
     */
    private val clickableTitle: SpannableStringBuilder
        get() {
            // requireContext and `controller!!` throw if this getter is read while detached. The
            // navigation state must also be non-null.
            val context: Context = requireContext()
            val projectController = controller!!
            val navigation = projectController.state().navigation!!
            val divisionColor: Int = ColorHelper.getColor(
                context,
                R.color.button_themable_default_top_color
            )
            val title = SpannableStringBuilder()
            // Traced example: for a hierarchy [Projects, A, B], the loop builds "Projects/A/B".
            // Spans cover "Projects" and "A" only. The last item is the current level, so it stays
            // plain text.
            for (i in 0 until navigation.hierarchy.size) {
                if (title.length > 0) {
                    title.append("/")
                }
                // The start index is taken after the separator is appended, so each clickable span
                // covers only the item's own title and never the "/".
                val index: Int = title.length
                val item = navigation.hierarchy[i]
                title.append(item.getTitle(requireContext()))
                if (i < navigation.hierarchy.size - 1) {
                    // Each span gets a copy of the hierarchy item rather than the live entry. The
                    // same color is passed for both color arguments.
                    val divisionColorSpan = NavigationClickableSpan(
                        projectController,
                        item.copy(),
                        divisionColor, divisionColor
                    )
                    title.setSpan(divisionColorSpan, index, title.length, 0)
                }
            }
            return title
        }

    enum class ProjectDialogs {
        SORT
    }

    inner class ProjectFragmentView(root: View, internal val search: ProjectSearchView) : FragmentViewContent(root) {
        private lateinit var bottomButtons: BaseNavigationController.ButtonBarManager

        override fun bindViews(savedState: Bundle?) {
            // Fields are added here without clearing, which relies on clearFields (called from
            // free) having emptied searchFieldsToDisplay. Otherwise a second binding would
            // duplicate every field.
            val inDrawer = displayMode() == BaseFragment.DisplayMode.DRAWER
            // SEARCH VIEW FIELDS =================
            search.searchFieldsToDisplay.add(ProjectField.from(FieldType.TEXT, FieldSearchType.CONTAINS, 0, com.google.common.base.Optional.of(SearchField.NAME)))
            // Name and price always take positions 0 and 1. The optional fields then continue
            // numbering from 2.
            search.searchFieldsToDisplay.add(ProjectField.from(FieldType.NUMERIC, FieldSearchType.MINMAX, 1, com.google.common.base.Optional.of(SearchField.PRICE)))
            // Traced example: with the customer flag on, customer gets 2 and user login gets 3,
            // and tags then get 4. With it off, tags get 2. The index is not advanced after tags
            // because nothing follows.
            var index = 2L
            if (resources.getBoolean(R.bool.enable_project_customer_field)) {
                search.searchFieldsToDisplay.add(
                    ProjectField.from(
                        FieldType.TEXT,
                        FieldSearchType.CONTAINS,
                        index,
                        com.google.common.base.Optional.of(SearchField.CUSTOMER)
                    )
                )
                index++
                search.searchFieldsToDisplay.add(
                    ProjectField.from(
                        FieldType.TEXT,
                        FieldSearchType.CONTAINS,
                        index,
                        com.google.common.base.Optional.of(SearchField.USER_LOGIN)
                    )
                )
                index++
            }
            if (resources.getBoolean(R.bool.enable_project_tags)) {
                search.searchFieldsToDisplay.add(
                    ProjectField.from(FieldType.TEXT, FieldSearchType.CONTAINS, index, com.google.common.base.Optional.of(SearchField.CUSTOM_TAGS))
                )
            }
            // The first lambda applies the current search. The trailing lambda resets the
            // controller's search state and then refreshes the inputs, so the inputs show the
            // cleared values.
            search.setUp(
                controller!!.state().search()!!,
                controller!!, inDrawer, false, { applyCurrentSearch() }
            ) {
                controller!!.state().search()!!.reset()
                search.refreshInputs()
            }
            // Restoring runs after setUp, so the saved values land on inputs that already exist.
            search.restoreState(savedState)
            // BUTTONS ============================
            val buttons =
                HashMap<ProjectButtons?, View?>()
            // Back comes from the inflated layout, while delete, sort and search are inflated and
            // appended to this LinearLayout in that order. The order matters for their corner
            // decoration and margins.
            val layout = findView(R.id.fragment_project_bottom_buttons) as LinearLayout
            val inflater = LayoutInflater.from(context)
            // Grid weight: 12 on large screens in the activity, 6 otherwise
            val weight: Int = if (isTablet && this@ProjectFragment.targetController() == CatalogVisualization.PROJECTS_IN_ACTIVITY) 12 else 6
            layout.weightSum = weight.toFloat()

            // Starts at 3 for the fixed back and delete buttons. Each enabled optional button adds
            // one.
            var buttonsWeight = 3
            buttons[ProjectButtons.BACK] = findView(R.id.fragment_project_back_button)
            // Delete is passed left = true, so it gets the left rounded corner as the first icon
            // button.
            buttons[ProjectButtons.DELETE] = addIconButton(
                inflater,
                layout,
                true,
                false,
                ProjectButtons.DELETE
            )
            if (controller!!.isButtonEnabled(ProjectButtons.SORT)) {
                buttons[ProjectButtons.SORT] =
                    addIconButton(
                        inflater,
                        layout,
                        false,
                        false,
                        ProjectButtons.SORT
                    )
                buttonsWeight++
            }
            if (controller!!.isButtonEnabled(ProjectButtons.SEARCH)) {
                // Search is added last and is the only button passed right = true, so it keeps a
                // zero right margin.
                buttons[ProjectButtons.SEARCH] =
                    addIconButton(
                        inflater,
                        layout,
                        false,
                        true,
                        ProjectButtons.SEARCH
                    )
                buttonsWeight++
            }
            // The manager receives the map of all buttons created above. Later show and hide calls
            // go through it by ProjectButtons key.
            bottomButtons =
                BaseNavigationController.ButtonBarManager(
                    layout,
                    TransitionType.FROM_SIDE_VERTICAL,
                    TransitionType.TO_THE_BOTTOM,
                    buttons
                )
            // The spacer takes the weight the buttons leave free
            val spacer = layout.requireViewById<View>(R.id.fragment_project_buttons_spacer)
            val layoutParams = spacer.layoutParams as LinearLayout.LayoutParams
            // Worked values: on a tablet in the activity with sort and search enabled, weight 12
            // minus 5 leaves 7 for the spacer. On a phone with neither enabled, 6 minus 3 leaves
            // 3.
            layoutParams.weight = (weight - buttonsWeight).toFloat()
        }

        // ===================== LIFECYCLE METHODS
        override fun free() {
            // Clearing here also empties searchFieldsToDisplay, which lets the next bindViews
            // rebuild the list from scratch.
            search.clearFields()
        }

        // ===================== Helper methods
        internal fun setButtonDisplayed(button: ProjectButtons, displayed: Boolean) {
            // Delegates to the button bar, so it requires bindViews to have run; bottomButtons is
            // lateinit.
            bottomButtons.setDisplayed(button, displayed)
        }

        internal fun button(button: ProjectButtons): View {
            // Returns the view registered under that key in bindViews. This includes back, which
            // came from the layout and was not inflated.
            return bottomButtons.view(button)
        }
    }

    /**
     * Search panel whose field list is filled by ProjectFragmentView.bindViews. defaultFields is
     * empty, so only those added fields are shown.
     */
    inner class ProjectSearchView(view: View) :
        BaseNavigationController.SearchPanel(view) {
        val searchFieldsToDisplay =
            ArrayList<ProjectField>()
        // Inputs handed to the tag suggestions observer
        val searchFieldsAsProjectInputs = HashMap<ProjectHelper.ProjectInputs?, EditText?>()

        override val defaultFields:
                List<ProjectField>?
            get() = emptyList()

        override fun onFieldsAssigned(inputs: Map<out Field?, Array<EditText>>) {
            super.onFieldsAssigned(inputs)
            // Suggestions are subscribed before the map below is cleared and refilled. The
            // subscription is given this same map object.
            refreshSearchSuggestions()
            searchFieldsAsProjectInputs.clear()
            for ((searchField, editTexts) in inputs) {
                val attribute: SearchField =
                    (searchField as ProjectField).predefined.orNull() ?: continue
                when (attribute) {
                    // Only the first EditText of each field is used. This matches the text fields,
                    // which are all CONTAINS searches.
                    SearchField.NAME -> searchFieldsAsProjectInputs[ProjectHelper.ProjectInputs.NAME] =
                        editTexts[0]
                    SearchField.CUSTOMER -> searchFieldsAsProjectInputs[ProjectHelper.ProjectInputs.CUSTOMER] =
                        editTexts[0]
                    SearchField.USER_LOGIN -> searchFieldsAsProjectInputs[ProjectHelper.ProjectInputs.LOGIN] =
                        editTexts[0]
                    SearchField.CUSTOM_TAGS -> searchFieldsAsProjectInputs[ProjectHelper.ProjectInputs.TAGS] =
                        editTexts[0]
                    else -> {
                    }
                }
            }
        }

        override fun getSearchFields(): List<ProjectField>? {
            return searchFieldsToDisplay
        }

        override fun getDisplayColumns(field: Field, inDrawer: Boolean): Int {
            val searchType = (field as ProjectField).searchType
            // Example: outside the drawer, the PRICE MINMAX field spans 2 columns while NAME takes
            // 1. In the drawer, every field takes 2.
            return if (inDrawer || searchType == FieldSearchType.MINMAX) 2 else 1
        }

        override fun getColumnSpan(field: Field, inDrawer: Boolean): Int {
            // Unlike getDisplayColumns, the span depends only on whether the panel is in the
            // drawer.
            return if (inDrawer) 2 else 1
        }

        override fun getFieldTitle(context: Context, field: Field): String? {
            val realField = field as ProjectField
            // An absent attribute throws here, as does any SearchField not listed below. Every
            // field added in bindViews carries one of the five listed attributes.
            val attribute: SearchField = realField.predefined.orNull() ?: throw IllegalArgumentException("Unknown search field : ${realField.predefined.orNull()}")
            return when (attribute) {
                SearchField.NAME -> AppHelpers.text(this, R.string.name)
                SearchField.PRICE -> AppHelpers.text(this, R.string.price)
                SearchField.CUSTOMER -> AppHelpers.text(this, R.string.customer)
                SearchField.USER_LOGIN -> AppHelpers.text(this, R.string.seller)
                SearchField.CUSTOM_TAGS -> AppHelpers.text(this, R.string.keyword)
                else -> throw IllegalArgumentException("Unknown search field : ${realField.predefined.orNull()}")
            }
        }

        override fun getFieldDescription(context: Context, field: Field): String? {
            // Neither descriptions nor hints are shown for any project field.
            return ""
        }

        override fun getFieldHint(context: Context, field: Field): String? {
            return ""
        }

        override fun getFieldPlaceholder(context: Context, field: Field): String? {
            val realField = field as ProjectField
            val attribute: SearchField = realField.predefined.orNull() ?: throw IllegalArgumentException("Unknown search field : ${realField.predefined.orNull()}")
            // Only PRICE gets a placeholder. The other known attributes return an empty string,
            // and unknown ones throw like getFieldTitle.
            when (attribute) {
                SearchField.NAME -> {
                    return ""
                }
                SearchField.PRICE -> {
                    return AppHelpers.text(this, R.string.price)
                }
                SearchField.CUSTOMER -> {
                    return ""
                }
                SearchField.CUSTOM_TAGS -> {
                    return ""
                }
                SearchField.USER_LOGIN -> {
                    return ""
                }
                else -> {
                    throw IllegalArgumentException("Unknown search field : ${attribute}")
                }
            }
        }

        public override fun clearFields() {
            // Clears both the field list and the input map after the base class clears its own
            // state. This way no stale EditText stays referenced for suggestions.
            super.clearFields()
            searchFieldsAsProjectInputs.clear()
            searchFieldsToDisplay.clear()
        }

        /**
         * The panel can be collapsed but not expanded.
         */
        override val isCollapsible: Boolean
            get() = true

        override val isExpandable: Boolean get() = false
    }

    override fun onSortButtonClicked() {
        // Showing a DialogFragment after the state is saved would commit a fragment transaction
        // that FragmentManager rejects, so clicks in that window are ignored.
        if (isStateSaved) {
            return
        }
        // Labels are built in the enum's declaration order. This is the same order
        // sortingOption(String) searches when mapping the choice back.
        val sortingOptions = Lists.newArrayListWithCapacity<String>(ProjectSorting.values().size)
        for (sorting in ProjectSorting.values()) {
            sortingOptions.add(sortingOption(sorting))
        }
        val dialog = SortingDialog.newInstance(
            ProjectDialogs.SORT,
            getString(R.string.sort).capitalize(),
            getString(R.string.validate),
            sortingOptions,
            sortingOption(ItemSorting.projectSorting())
        )
        // The listener is not saved with the dialog. onStart sets it again when the dialog is
        // restored under the same tag.
        dialog.listener = this
        dialog.show(childFragmentManager, ProjectDialogs.SORT.name)
    }

    /**
     * Applies the displayed search, refreshes the projects and hides the search panel.
     */
    private fun applyCurrentSearch() {
        withViews {
            // Does nothing if the panel is hidden. Otherwise it applies the inputs, invalidates
            // PROJECTS so the list reloads with the new search, and closes the panel.
            if (search.isDisplayed) {
                search.applyToSearch()
                controllers().invalidate(ControllerApp.Refreshable.PROJECTS)
                setSearchDisplayed(false)
            }
        }
    }

    /**
     * Subscribes to tag suggestions for the current search inputs.
     */
    private fun refreshSearchSuggestions() {
        withViews {
            // Registers a subscription under the TAGS_SUGGESTIONS key. It is given the panel's
            // input map and no optional value.
            subscriptionManager().add(
                ProjectHelper.Key.TAGS_SUGGESTIONS,
                TagsSuggestionsSubscription(Optional.absent(), context, search.searchFieldsAsProjectInputs)
            )
        }
    }

    /**
     * Opens the search panel.
     */
    override fun onSearchButtonClicked() {
        // Only opens the panel when views exist. Closing happens through applyCurrentSearch or
        // navigation changes.
        withViews { setSearchDisplayed(true) }
    }

    /**
     * Shows or hides the search panel, hiding or restoring the other bottom buttons.
     *
     * @param displayed true to show the panel.
     */
    private fun setSearchDisplayed(displayed: Boolean) {
        withViews {
            // The call has no effect when the search button is disabled for this controller. The
            // keyboard below is still hidden in that case.
            if (controller!!.isButtonEnabled(ProjectButtons.SEARCH)) {
                search.setDisplayed(displayed, AnimationMode.ANIMATE)
                // Delete, search and sort are hidden through the controller while the panel is
                // open and restored when it closes. Back is not in the list, so it stays visible.
                for (button in bottomButtonTypes) {
                    if (displayed) {
                        // The second argument is false for every hidden button.
                        controller!!.hideButton(
                            button,
                            false
                        )
                    } else {
                        controller!!.restoreButton(button)
                    }
                }
            }
        }
        // Runs outside withViews. `activity!!` throws if the fragment is no longer attached to an
        // activity.
        hideKeyboard(activity!!.currentFocus)
    }

    /**
     * Activity and fragment callbacks.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Drawer mode uses the drawer controller and every other mode uses the activity
        // controller, mirroring the mapping made in newInstance.
        controller = controllers()
            .get(
                if (displayMode() == BaseFragment.DisplayMode.DRAWER) CatalogVisualization.PROJECTS_IN_DRAWER else CatalogVisualization.PROJECTS_IN_ACTIVITY
            ) as AppProjectController
        if (controller == null) {
            throw ClassCastException(
                activity!!.localClassName + " must implement AppProjectController"
            )
        }
        // The controller is given the container id, the display mode and this fragment's child
        // manager.
        controller!!.attach(
            R.id.fragment_project_container, displayMode(), childFragmentManager
        )
        // Registering here is what makes the controller call onNavigationChanged and
        // updateButtons. onDetach removes it again.
        controller!!.addListener(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_project, container, false)
        // The views must be bound before withViews below can reach button(). This includes the
        // lateinit button bar.
        bindViewContent(root, savedInstanceState)
        withViews {
            // Buttons
            button(ProjectButtons.BACK).setOnClickListener { handleBackRequest() }
            button(ProjectButtons.DELETE)
                .setOnClickListener { controller!!.onDeleteButtonClicked() }
            if (displayMode() == BaseFragment.DisplayMode.DRAWER) {
                displayTitle(AppHelpers.text(this, R.string.projects))
                // In the drawer, the navigation icon is set to BACK right away.
                // onNavigationChanged sets it again on each change.
                performAction(NavigationAction.BACK)
            }
        }
        // If the fragment has just been created, show Projects.
        runAfterLayout {
            // The argument tells navigation whether the fragment is restoring a saved state. When
            // an initial item is needed, the root project list is shown; otherwise the existing
            // navigation is refreshed.
            if (controller!!.state().navigation!!.needsInitialItem(savedInstanceState != null)) {
                controller!!
                    .state().navigation?.displayItem(
                        ProjectNavigationItem(
                            ProjectNavigationItem.Type.PROJECT_LIST
                        )
                    )
            } else {
                controller!!.refreshNavigation()
            }
            search.refreshInputs()
        }
        return root
    }

    override fun onDetach() {
        // The listener is removed before the reference is nulled. Reversing these two lines would
        // throw on `controller!!`.
        controller!!.removeListener(this)
        controller = null
        super.onDetach()
    }

    override fun onStart() {
        super.onStart()
        val openDialog = childFragmentManager.findFragmentByTag(
            ProjectDialogs.SORT.name
        ) as SortingDialog?
        if (openDialog != null) {
            // Rebinds the listener of a sort dialog recreated by the fragment manager, so a
            // restored dialog still reports its choice here.
            openDialog.listener = this
        }
    }

    override fun onBackPressed(): Boolean {
        // Returns false when the views are gone or navigation cannot go back, letting the caller
        // handle the press.
        return withViewsOrElse({ false }) { handleBackRequest() }
    }

    override fun onBackPressedInDrawer(): Boolean {
        return withViewsOrElse({ false }) { handleBackRequest() }
    }

    private fun handleBackRequest(): Boolean {
        // Any null link in the chain gives false rather than throwing.
        return controller?.state()?.navigation?.back() ?: false
    }

    /**
     * Called when navigation changed.
     *
     * @param newItem the current navigation item.
     */
    override fun onNavigationChanged(
        newItem: ProjectNavigationItem,
        direction: AnimationDirection?
    ) {
        val navigation =
            controller?.state()?.navigation ?: return
        // Title
        displayTitle(clickableTitle)
        // Navigation icon
        val navigationIcon: NavigationAction =
            if (navigation.isRootDisplayed && displayMode() == BaseFragment.DisplayMode.NORMAL) NavigationAction.DRAWER else NavigationAction.BACK
        performAction(navigationIcon)
        // Search button
        setSearchDisplayed(newItem.type == ProjectNavigationItem.Type.SEARCH_RESULT)
    }

    /**
     * Used to update hidden / displayed buttons in bottom bar.
     */
    override fun updateButtons(currentItem: ProjectNavigationItem) {
        withViews {
            setButtonDisplayed(
                ProjectButtons.BACK,
                controller!!.state().buttons.isDisplayed(ProjectButtons.BACK)
            )
            val deleteDisplayed: Boolean =
                controller!!.state().buttons.isDisplayed(ProjectButtons.DELETE)
            setButtonDisplayed(
                ProjectButtons.DELETE,
                deleteDisplayed
            )
            // Delete always gets the left rounded corner, whether or not it is displayed.
            setButtonDecoration(
                button(ProjectButtons.DELETE), true
            )
            // Tracks whether every button checked so far is hidden. The next visible button
            // receives the left rounded corner.
            var allButtonsHidden: Boolean = !deleteDisplayed
            if (controller!!.isButtonEnabled(ProjectButtons.SORT)) {
                val sortDisplayed: Boolean =
                    controller!!.state().buttons.isDisplayed(ProjectButtons.SORT)
                setButtonDisplayed(
                    ProjectButtons.SORT,
                    sortDisplayed
                )
                val sortButton = button(
                    ProjectButtons.SORT
                )
                // The click listeners of sort and search are set again on each update rather than
                // once at creation.
                sortButton.setOnClickListener { onSortButtonClicked() }
                // Example: with delete hidden and sort shown, sort gets the left corner. Search
                // then sees allButtonsHidden false and stays square.
                setButtonDecoration(
                    sortButton,
                    allButtonsHidden
                )
                if (sortDisplayed) {
                    allButtonsHidden = false
                }
            }
            if (controller!!.isButtonEnabled(ProjectButtons.SEARCH)) {
                val searchDisplayed: Boolean =
                    controller!!.state().buttons.isDisplayed(ProjectButtons.SEARCH)
                setButtonDisplayed(
                    ProjectButtons.SEARCH,
                    searchDisplayed
                )
                val searchButton = button(
                    ProjectButtons.SEARCH
                )
                searchButton.setOnClickListener { onSearchButtonClicked() }
                if (searchDisplayed) {
                    // Only displayed search buttons are recolored. This cast requires the inflated
                    // icon button to be a TalrerelTintedView.
                    val themableButton: TintableButton =
                        searchButton as TintableButton
                    // A highlighted search button uses the neutral themable colors for its
                    // background, top color and icon. Otherwise it uses the opaque button colors.
                    if (controller!!.state().buttons.isHighlighted(ProjectButtons.SEARCH)) {
                        themableButton.setBackgroundTint(
                            AppCompatResources.getColorStateList(
                                context,
                                R.color.buttons_themable_neutral_background
                            )
                        )
                        themableButton.setTopColor(
                            AppCompatResources.getColorStateList(
                                context,
                                R.color.button_themable_neutral_top_color
                            )
                        )
                        themableButton.setDrawableTint(
                            AppCompatResources.getColorStateList(
                                context,
                                R.color.button_themable_neutral_top_color
                            )
                        )
                    } else {
                        themableButton.setBackgroundTint(
                            AppCompatResources.getColorStateList(
                                context,
                                R.color.buttons_background_opaque
                            )
                        )
                        themableButton.setTopColor(
                            AppCompatResources.getColorStateList(
                                context,
                                R.color.buttons_background_opaque_top_color
                            )
                        )
                        themableButton.setDrawableTint(
                            AppCompatResources.getColorStateList(
                                context,
                                R.color.buttons_background_opaque_top_color
                            )
                        )
                    }
                }
                setButtonDecoration(
                    searchButton,
                    allButtonsHidden
                )
            }
        }
    }

    override fun onSortingValidated(sorting: String) {
        // The localized label is mapped back to an enum, with an unknown label giving the default
        // sorting. Its ordinal is stored, so reordering ProjectSorting would change the meaning of
        // saved values.
        Preferences.instance.setInt(
            requireContext(),
            "PROJECT_SORTING",
            sortingOption(sorting).ordinal
        )
        // The cached sorting is invalidated before PROJECTS is invalidated, so the refresh reads
        // the new preference.
        ItemSorting.invalidateProjectSorting()
        controllers().invalidate(
            ControllerApp.Refreshable.PROJECTS
        )
    }

    override fun reloadSearch() {
        withViews { search.reload() }
    }

    override fun reloadOldState(): Boolean {
        // Always false for this fragment.
        return false
    }

    override fun createViewInternal(root: View): ProjectFragmentView {
        // Creates the search panel on the same root view that the fragment view wraps.
        return ProjectFragmentView(
            root,
            ProjectSearchView(
                root
            )
        )
    }

    override fun refreshContent(vararg refreshables: ControllerApp.Refreshable) {
        // Only a refresh that RefreshUtils reports as touching PROJECTS renews the tag
        // suggestions.
        if (RefreshUtils.needsRefresh(ControllerApp.Refreshable.PROJECTS, *refreshables)) {
            refreshSearchSuggestions()
        }
    }

    /**
     * Helper methods.
     */
    private fun addIconButton(
        inflater: LayoutInflater,
        layout: ViewGroup,
        left: Boolean,
        right: Boolean,
        button: ProjectButtons
    ): View {
        // Inflating with the parent but attachToRoot false gives LinearLayout params. addView then
        // attaches the button, which makes the cast below valid.
        val view: View = inflater.inflate(R.layout.item_bottom_menu_icon, layout, false)
        val iconButton = view as TalrerelImageButton
        layout.addView(iconButton)
        val params = iconButton.layoutParams as LinearLayout.LayoutParams
        // Buttons overlap by 3dp unless they end the line
        params.rightMargin =
            if (!right) -TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, context!!.resources.displayMetrics).toInt() else 0
        setButtonDecoration(iconButton, left)
        iconButton.setImageResource(
            when (button) {
                ProjectButtons.DELETE -> R.drawable.ic_action_delete
                ProjectButtons.SEARCH -> R.drawable.ic_action_search
                ProjectButtons.SORT -> R.drawable.ic_action_sort
                else -> throw IllegalArgumentException("Unsupported button type : $button")
            }
        )
        return iconButton
    }

    private fun setButtonDecoration(button: View, left: Boolean) {
        // Only the first corner flag can be true, set from left. The other three flags are always
        // false. The radius comes from the button_rounded_radius dimension.
        ViewUtils.roundCorners(
            button,
            resources.getDimensionPixelSize(R.dimen.button_rounded_radius),
            left,
            false,
            false,
            false
        )
    }

    private fun sortingOption(sorting: String): ProjectSorting {
        // Labels are compared after localization, so a label produced under another locale will
        // not match and falls back to the default.
        for (option in ProjectSorting.values()) {
            if (sorting == sortingOption(option)) {
                return option
            }
        }
        return DefaultSortings.projectSorting()
    }

    private fun sortingOption(sorting: ProjectSorting): String {
        // The else branch throws for any ProjectSorting constant not listed. onSortButtonClicked
        // would then fail while building its options.
        return when (sorting) {
            ProjectSorting.DATE -> getString(R.string.sort_by_date)
            ProjectSorting.DATE_INVERSED -> getString(R.string.sort_by_date_inversed)
            ProjectSorting.NAME -> getString(R.string.sort_by_name)
            ProjectSorting.NAME_INVERSED -> getString(R.string.sort_by_name_inversed)
            ProjectSorting.PRICE -> getString(R.string.sort_by_price)
            ProjectSorting.PRICE_INVERSED -> getString(R.string.sort_by_price_inversed)
            else -> throw IllegalArgumentException("Unsupported sorting : $sorting")
        }
    }

    companion object {
        // Buttons hidden while the search panel is displayed
        private val bottomButtonTypes = arrayOf(ProjectButtons.DELETE, ProjectButtons.SEARCH, ProjectButtons.SORT)

        fun newInstance(targetedController: CatalogVisualization): ProjectFragment {
            val fragment = ProjectFragment()
            val args = Bundle()
            BaseFragment.fillArguments(
                args,
                if (targetedController == CatalogVisualization.PROJECTS_IN_ACTIVITY) BaseFragment.DisplayMode.NORMAL else BaseFragment.DisplayMode.DRAWER,
                targetedController
            )
            fragment.arguments = args
            return fragment
        }
    }
}
