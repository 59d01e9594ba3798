/*
 * Shows one catalog navigation screen inside a fragment. The arguments carry the starting catalog
 * item. onAttach looks up the CatalogController for the target visualization, registers this
 * fragment with it and lets it attach its screens into the fragment's own container. The
 * controller then calls back: onNavigationChanged picks a background, shows or hides the search
 * panel and may run a navigation action; updateButtons shows and labels the three bottom buttons;
 * onTitleChanged refreshes the toolbar title and a multi-catalog subtitle. Most methods reach the
 * controller through a non-null assertion, so they are meant to run only between onAttach and
 * onDetach, which clears it.
 */
package com.talrerel.quadenix.android.activities.fragments.catalog

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.content.res.AppCompatResources
import com.google.android.gms.internal.measurement.AppHelpers
import com.google.common.base.Optional
import com.google.common.collect.Maps
import com.talrerel.quadenix.android.activities.BaseActivity
import com.talrerel.quadenix.android.activities.controllers.CatalogControllerImpl
import com.talrerel.quadenix.android.activities.controllers.MultiCatalogControllerImpl
import app.controllers.catalog.FragmentManagerHost
import com.talrerel.quadenix.android.activities.fragments.BaseFragment
import com.talrerel.quadenix.android.activities.navigation.NavigationAction
import com.talrerel.quadenix.android.interfaces.controllers.BaseNavigationController
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase
import com.talrerel.quadenix.android.interfaces.controllers.NavigationButtonsListener
import com.talrerel.quadenix.android.interfaces.controllers.NavigationListener
import com.talrerel.quadenix.android.interfaces.controllers.catalog.CatalogButtonListener
import com.talrerel.quadenix.android.interfaces.controllers.catalog.CatalogController
import com.talrerel.quadenix.android.interfaces.controllers.catalog.CatalogTitleListener
import com.talrerel.quadenix.android.interfaces.controllers.catalog.MultiCatalogController
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.runtimeObjects.navigation.catalog.CatalogItem
import app.glide.request.AnimationDirection
import app.glide.request.AnimationStyle
import app.glide.request.AnimationType
import com.talrerel.quadenix.android.util.NameFormatter
import com.talrerel.quadenix.android.util.hideKeyboard
import com.talrerel.quadenix.android.util.views.FragmentViewContent
import com.talrerel.quadenix.android.util.views.TalrerelButton
import com.talrerel.quadenix.android.util.views.TalrerelTintedView
import com.talrerel.quadenix.android.util.views.ShowcaseDisplayer
import app.analytics.AppHolder
import com.talrerel.quadenix.core.app.data.configurator.SearchStore
import app.wrap.AppContext
import app.files.DocumentUrls
import com.talrerel.quadenix.core.controller.application.ControllerApp
import com.talrerel.quadenix.core.model.enums.fields.FieldSearchType
import com.talrerel.quadenix.core.model.enums.furniture.SearchField
import com.talrerel.quadenix.core.model.objects.runtime.search.generic.furnitures.FurnitureField
import com.talrerel.quadenix.core.model.objects.runtime.search.generic.furnitures.FurnitureFields

/**
 * Implements the navigation, button and title listener interfaces so the controller it registers
 * with in onAttach can call back into it, and ties the base fragment's view holder type to
 * CatalogView.
 */
class CatalogFragment :
    BaseFragment<CatalogFragment.CatalogView>(),
    NavigationListener<CatalogItem>,
    NavigationButtonsListener<CatalogItem>,
    CatalogButtonListener,
    CatalogTitleListener {
    /**
     * Holds the views of one inflated layout, together with a search display built on the same
     * root by createViewInternal; bindViews wires that search display to the controller's current
     * search before it sets the initial bottom button texts.
     */
    inner class CatalogView(root: View, search: FurnitureSearchView) : FragmentViewContent(root) {
        internal val search: FurnitureSearchView
        /**
         * Built on first use, so findView runs only once the layout exists; maps each
         * BottomButtons key to its view in the bar and passes FROM_SIDE_VERTICAL and TO_THE_BOTTOM
         * as the bar's animation styles.
         */
        private val bottomButtons: BaseNavigationController.ButtonBarManager by lazy {
            val bottomButtonViews = Maps.newHashMap<BottomButtons, View>()
            bottomButtonViews[BottomButtons.BACK] = findView(R.id.fragment_catalog_back_button)
            bottomButtonViews[BottomButtons.SEARCH] = findView(R.id.fragment_catalog_search_button)
            bottomButtonViews[BottomButtons.SEE_ALL] = findView(R.id.fragment_catalog_all_button)
            BaseNavigationController.ButtonBarManager(
                findView(R.id.fragment_catalog_bottom_buttons),
                AnimationStyle.FROM_SIDE_VERTICAL,
                AnimationStyle.TO_THE_BOTTOM,
                bottomButtonViews
            )
        }

        init {
            this.search = search
        }

        override fun bindViews(savedState: Bundle?) {
            // Reads the layout through a cast to CatalogControllerImpl, which needs the controller
            // set in onAttach.
            val layout = (this@CatalogFragment.controller!! as CatalogControllerImpl).layout()
            val isDrawer = this@CatalogFragment.displayMode() == BaseFragment.DisplayMode.DRAWER
            // The search panel can be shown in the visualization layout, in drawer mode, or
            // whenever the fragment title is not displayed; results marks a fragment whose first
            // item is a search results screen.
            val displaySearch = layout == CatalogController.Layout.VISUALIZATION ||
                isDrawer ||
                !isFragmentTitleDisplayed
            val results = this@CatalogFragment.baseCatalogItem.type == CatalogItem.Type.SEARCH_RESULTS

            // The first callback applies the search; the second resets the controller's current
            // search and refreshes the panel, and it checks controller for null first so it does
            // nothing once the fragment is detached.
            search.bind(
                (this@CatalogFragment.controller!! as CatalogControllerImpl).catalogNavigation().search()!!,
                this@CatalogFragment.controller!!,
                displaySearch,
                results,
                { this@CatalogFragment.applyCurrentSearch() },
                {
                    val controller = this@CatalogFragment.controller
                    if (controller != null) {
                        (controller as CatalogControllerImpl).catalogNavigation().search()!!.reset()
                        search.refresh()
                    }
                }
            )
            search.bindViews(savedState)

            // Behaviour for the first bottom button.
            (button(BottomButtons.BACK) as Button).text = null // No text here, we control it later
            (button(BottomButtons.SEE_ALL) as Button).text = resources.getString(R.string.view_all_products)

            // Behaviour for second bottom button.
            if (hasText) (button(BottomButtons.SEARCH) as Button)
                .text = resources.getString(R.string.search) else (button(BottomButtons.SEARCH) as Button)
                .text = null
        }

        /**
         * Releases the search panel when the base fragment frees this view holder.
         */
        override fun free() {
            search.free()
        }

        /**
         * Delegates to the bar manager; the first call to any bar method builds the lazy bar.
         */
        internal fun setButtonDisplayed(button: BottomButtons, displayed: Boolean) {
            bottomButtons.setDisplayed(button, displayed)
        }

        internal fun button(button: BottomButtons) = bottomButtons.view(button)

        internal fun buttonForTinting(button: BottomButtons): TalrerelTintedView {
            // Assumes the view behind the button is an TalrerelTintedView; otherwise the cast
            // throws.
            return bottomButtons.view(button) as TalrerelTintedView
        }
    }

    /**
     * Bridge between an [BaseNavigationController.AbstractSearchDisplay] and a search for furnitures.
     */
    inner class FurnitureSearchView(root: View) :
        BaseNavigationController.AbstractSearchDisplay<FurnitureField>(root) {
        /**
         * Uses searchName(false), while searchTitle uses searchName(true) on the same field, so a
         * row name and a panel title can differ.
         */
        override fun searchName(context: Context, item: FurnitureField): String {
            return item.productSheetField.searchName(false)
        }

        /**
         * The hint and the subtitle both come from hintFor, so a field without a predefined kind
         * gets an empty hint and an empty subtitle.
         */
        override fun searchHint(context: Context, item: FurnitureField): String {
            return hintFor(item)
        }

        override fun searchTitle(context: Context, item: FurnitureField): String {
            return item.productSheetField.searchName(true)
        }

        override fun searchSubtitle(context: Context, item: FurnitureField): String {
            return hintFor(item)
        }

        /**
         * The advanced flag and both field lists come from allFields, so they follow the catalog
         * of whichever item is current when they are asked for.
         */
        override fun hasAdvancedSearch(): Boolean {
            return allFields().hasAdvancedSearch()
        }

        override fun getSimpleFields(): List<FurnitureField> {
            return allFields().simpleFields()
        }

        override fun getAdvancedFields(): List<FurnitureField> {
            return allFields().advancedFields()
        }

        /**
         * currentCatalogItem returns the navigation's current item, or else the fragment's first
         * argument item, so the assertion holds whenever the arguments hold an item.
         */
        fun allFields(): FurnitureFields {
            return AppContext.instance.wrapped().fields(currentCatalogItem()!!.catalog)
        }

        override fun supportsAll(): Boolean {
            return true
        }

        override fun getTextLines(item: FurnitureField, simpleRow: Boolean): Int {
            return if (simpleRow) 2 else 1
        }

        /**
         * Chooses the keyboard by search type only; simpleRow does not change the result.
         */
        override fun getInputType(item: FurnitureField, simpleRow: Boolean): Int {
            // MINMAX fields take numbers. The simple search and the other fields take free text.
            return if (item.searchType == FieldSearchType.MINMAX) InputType.TYPE_CLASS_NUMBER else InputType.TYPE_CLASS_TEXT
        }

        /**
         * Throws if the current item has no catalog. Dimension fields take their names from the
         * catalog, the other known predefined kinds use fixed string resources, any other
         * predefined kind throws, and a field with no predefined kind yields an empty string.
         */
        fun hintFor(item: FurnitureField): String {
            val catalog = currentCatalogItem()?.catalog ?: throw IllegalArgumentException(
                "Could not generate hints : no catalog found"
            )
            if (item.predefined.isPresent) {
                when (item.predefined.get()) {
                    SearchField.COLLECTION -> return AppHelpers.text(this, R.string.collection)
                    SearchField.DIMENSION_X -> return catalog.xDimensionName()
                    SearchField.DIMENSION_Y -> return catalog.yDimensionName()
                    SearchField.DIMENSION_Z -> return catalog.zDimensionName()
                    SearchField.NAME -> return AppHelpers.text(this, R.string.name)
                    SearchField.PROVIDER -> return AppHelpers.text(this, R.string.provider)
                    SearchField.REFERENCE -> return AppHelpers.text(this, R.string.reference)
                    SearchField.SIMPLE_SEARCH -> return AppHelpers.text(this, R.string.search)
                    else -> throw IllegalArgumentException(
                        "Unknown search field : " +
                            item.predefined.get()
                    )
                }
            }
            return ""
        }
    }

    /**
     * The first of the argument items. newInstance stores a one-element list, so this is the item
     * the fragment was created for; an empty list would throw on first access.
     */
    private val baseCatalogItem: CatalogItem by lazy {
        baseCatalogItems[0]
    }
    @Suppress("UNCHECKED_CAST")
    private val baseCatalogItems: ArrayList<CatalogItem> by lazy {
        // Read from the Serializable list under CATALOG_ITEM_KEY. The cast is unchecked, and the
        // arguments must be set before first access.
        arguments!!.getSerializable("CATALOG_ITEM_KEY") as ArrayList<CatalogItem>
    }

    /**
     * The title of the current navigation item.
     */
    private val clickableTitle: SpannableStringBuilder
        get() {
            // Gives an empty title when the navigation has no current item yet, so the toolbar
            // then shows a blank title.
            val current = (controller!! as CatalogControllerImpl).catalogNavigation().baseNavigation?.current
            val title = SpannableStringBuilder()
            if (current != null) {
                title.append(titleOf(current))
            }
            return title
        }
    /**
     * Set in onAttach and cleared in onDetach; each controller!! in this class assumes it is
     * called between the two.
     */
    private var controller: CatalogController? = null
    /**
     * Set only for the visualization kinds mapped in onAttach and null otherwise, which turns
     * multiCatalogOp into a no-op.
     */
    private var multiCatalogController: MultiCatalogController? = null
    /**
     * URL of the last category background chosen in onNavigationChanged, kept across recreation
     * through the saved instance state.
     */
    private var mCatalogBackground: String? = null
    /**
     * Computed in onAttach from the arguments and the navigation hierarchy, and returned by
     * reloadOldState().
     */
    private var reloadOldState = false

    /**
     * The current catalog item displayed to the user.
     */
    private fun currentCatalogItem(): CatalogItem? {
        // Prefers the controller navigation's current item. With no controller or no current item
        // it falls back to baseCatalogItem, so the nullable result is never null.
        val controller = controller
        val navigationItem = if (controller != null) {
            (controller as CatalogControllerImpl).catalogNavigation().baseNavigation?.current
        } else {
            null
        }
        return navigationItem ?: baseCatalogItem
    }

    /**
     * Applies the search and replaces the current content with it.
     */
    private fun applyCurrentSearch() {
        // Does nothing while the panel is hidden. With advanced criteria it first invalidates
        // CATEGORY_CHILDREN. It then stores the controller's search through the configurator and
        // closes the panel, which also removes the SEARCH screen.
        withViews {
            if (search.isVisible) {
                if (search.hasAdvanced()) {
                    controllers().invalidate(ControllerApp.Refreshable.CATEGORY_CHILDREN)
                }
                val configurator = AppHolder.appComponent.configurator()
                val currentSearch =
                    (controller!! as CatalogControllerImpl).catalogNavigation().search()!!
                (configurator as SearchStore).saveSearch(currentSearch)
                setSearchDisplayed(false)
            }
        }
    }

    /**
     * Returns false when detached, so the caller can fall back to its own handling, as the back
     * button in onCreateView does by closing the parent multi-catalog. Otherwise the controller
     * reports whether it consumed the back press.
     */
    private fun handleBackRequest(): Boolean {
        val controller = controller as CatalogControllerImpl? ?: return false
        return controller.onBackPressed()
    }

    /**
     * Runs the block with the multi-catalog controller as receiver and skips it when onAttach
     * found none.
     */
    private fun multiCatalogOp(block: MultiCatalogController.() -> Unit) {
        multiCatalogController?.block()
    }

    /**
     * Maps each item type to a display title. The when is used as a value with no else branch, so
     * it must list every CatalogItem.Type and a new type needs a branch here.
     */
    private fun titleOf(catalogItem: CatalogItem, noDatasheetTitle: Boolean = false): String {
        val category = catalogItem.category
        return when (catalogItem.type) {
            // Main categories read as the catalogs label; otherwise the category name is used, or
            // the catalog name when there is no category.
            CatalogItem.Type.DIRECT_CHILDREN -> if (catalogItem.kind == CatalogItem.Kind.MAIN_CATEGORIES) getString(R.string.catalogs) else if (category != null) NameFormatter.format(
                requireContext(),
                category
            ) else NameFormatter.format(requireContext(), catalogItem.catalog!!)
            CatalogItem.Type.ALL_CHILDREN -> AppHelpers.text(this, R.string.all)
            CatalogItem.Type.BOOKMARKS -> AppHelpers.text(this, R.string.favorite)
            CatalogItem.Type.CATALOGS,
            CatalogItem.Type.CATALOGS_FOR_SEARCH,
            CatalogItem.Type.SPRINGBOARD -> AppHelpers.text(this, R.string.catalogs)
            CatalogItem.Type.COLLECTION, CatalogItem.Type.COLLECTION_FOR_REPLACEMENT -> {
                val collection = catalogItem.collection
                // Falls back to the catalog name when the collection is missing or its name is
                // null or empty.
                if (collection == null || collection.name() == null || collection.name().isEmpty()) NameFormatter.format(
                    requireContext(),
                    catalogItem.catalog!!
                ) else NameFormatter.format(requireContext(), catalogItem.collection.name(), null)
            }
            CatalogItem.Type.CONTACT_FORM -> category?.name() ?: AppHelpers.text(this, R.string.back)
            // An explicit datasheet title wins. With noDatasheetTitle set, as on the subtitle path
            // in onTitleChanged, the result is empty; otherwise it is the configured furniture's
            // name, or "..." when configuration() is null.
            CatalogItem.Type.DATASHEET -> catalogItem.datasheetTitle ?: run {
                if (noDatasheetTitle) {
                    ""
                } else {
                    val configuration = catalogItem.configuration()
                    if (configuration != null) NameFormatter.format(
                        requireContext(),
                        configuration.furniture().name(),
                        null
                    ) else "..."
                }
            }
            CatalogItem.Type.PARAMETRIC_DIMENSIONS,
            CatalogItem.Type.PARAMETRIC_DIMENSIONS_OPTISSIME -> getString(R.string.dimensions).capitalize()
            CatalogItem.Type.PARAMETRIC_ITEM_COUNT,
            CatalogItem.Type.PARAMETRIC_ITEM_COUNT_OPTISSIME -> getString(R.string.doors_count)
            CatalogItem.Type.SEARCH_RESULTS -> getString(R.string.search)
        }
    }

    /**
     * The toolbar title follows the navigation's current item, while the subtitle uses titleOf
     * with noDatasheetTitle, so a datasheet without its own title leaves the subtitle empty. The
     * subtitle is updated even when updateToolbar is false.
     */
    override fun onTitleChanged(updateToolbar: Boolean) {
        if (updateToolbar) {
            // Update the title
            displayTitle(clickableTitle)
        }

        // Update the subtitle
        multiCatalogOp {
            (this as MultiCatalogControllerImpl).setSubtitle(currentCatalogItem()?.let { titleOf(it, true) })
        }
    }

    /**
     * Opens the panel only while views exist; applyCurrentSearch closes it again.
     */
    override fun onSearchButtonClicked() {
        withViews { setSearchDisplayed(true) }
    }

    /**
     * Keeps the panel and the controller's SEARCH screen in step: showing the panel displays the
     * screen and hiding it removes the screen. The keyboard is hidden in both cases, even when the
     * views are gone, and activity!! requires an attached fragment.
     */
    private fun setSearchDisplayed(displayed: Boolean) {
        withViews {
            search.display(displayed, AnimationType.ANIMATE)
            if (displayed) {
                (controller!! as FragmentManagerHost).display(
                    CatalogController.Screen.SEARCH,
                    false
                )
            } else {
                (controller!! as FragmentManagerHost).remove(
                    CatalogController.Screen.SEARCH
                )
            }
        }

        // Hides the keyboard
        hideKeyboard(activity!!.currentFocus)
    }

    /**
     * Resolves the controller for the target visualization. The catalog, bookmarks and collection
     * visualizations share MULTI_CATALOG_IN_VISUALIZATION, while datasheet and replacement each
     * map to their own multi-catalog kind. That controller receives the subtitle in
     * onTitleChanged.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        controller = controllers().get(targetController()!!) as CatalogController
        if (controller == null) {
            throw ClassCastException(activity!!.localClassName + " must implement CatalogController")
        }
        val controllerImpl = controller!! as CatalogControllerImpl
        val multiCatalogType = when (controllerImpl.visualization) {
            ControllerBase.CatalogVisualization.BOOKMARKS_IN_VISUALIZATION,
            ControllerBase.CatalogVisualization.CATALOG_IN_VISUALIZATION,
            ControllerBase.CatalogVisualization.COLLECTION_IN_VISUALIZATION ->
                ControllerBase.CatalogVisualization.MULTI_CATALOG_IN_VISUALIZATION

            ControllerBase.CatalogVisualization.CATALOG_DATASHEET_IN_VISUALIZATION ->
                ControllerBase.CatalogVisualization.MULTI_CATALOG_DATASHEET_IN_VISUALIZATION

            ControllerBase.CatalogVisualization.CATALOG_REPLACEMENT_IN_VISUALIZATION ->
                ControllerBase.CatalogVisualization.MULTI_CATALOG_REPLACEMENT_IN_VISUALIZATION

            else -> null
        }
        multiCatalogController = if (multiCatalogType != null) {
            controllers().get(multiCatalogType) as MultiCatalogController
        } else {
            null
        }
        // Registers this fragment with the controller; onDetach unregisters it.
        controller!!.register(this)

        // Init or reload the catalog, displays the view in the view casting controller.
        val arguments = arguments
        if (arguments != null) {
            // A requested reload is kept only when the hierarchy is empty or missing, or when its
            // last item equals this fragment's base item. For example, hierarchy [A, B] with base
            // item A turns the flag off.
            reloadOldState = arguments.getBoolean("RELOAD_STATE_KEY", false)
            if (reloadOldState) {
                val navigation = (controller!! as CatalogControllerImpl).catalogNavigation().baseNavigation
                val latestNavigationItem = navigation?.hierarchy?.lastOrNull()
                if (latestNavigationItem != null && latestNavigationItem != baseCatalogItem) reloadOldState =
                    false
            }
            (controller!! as FragmentManagerHost).attach(
                R.id.fragment_catalog_container,
                displayMode(),
                childFragmentManager
            )
        } else {
            reloadOldState = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            mCatalogBackground = savedInstanceState.getString("CATALOG_BACKGROUND_KEY")
        }
    }

    /**
     * Inflates and binds the view holder, re-attaches the controller if it uses another fragment
     * manager, adds the argument padding to the container, sizes the root for the visualization
     * layout, and then sets the background and the back button behaviour.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_catalog, container, false)
        bindViewContent(v, savedInstanceState)
        // Shown again after another catalogue of its controller: it attaches again
        (controller!! as FragmentManagerHost).let {
            // Compares by reference: the controller is attached again only when it holds a
            // different manager than this fragment's current child manager.
            if (it.fragmentManager() !== childFragmentManager) it.attach(R.id.fragment_catalog_container, displayMode(), childFragmentManager)
        }
        val arguments = arguments!!
        // Defaults to 0 and is added to the existing bottom padding; for example, 16 px from the
        // layout plus an argument of 48 gives 64 px.
        val padding = arguments.getInt("HOME_CATALOG_PADDING_KEY", 0)
        val catalogContainer = v.requireViewById<View>(R.id.fragment_catalog_container)
        catalogContainer.setPadding(
            catalogContainer.paddingLeft,
            catalogContainer.paddingTop,
            catalogContainer.paddingRight,
            catalogContainer.paddingBottom + padding
        )
        // In the visualization layout the root spans its parent when the navigation is full width,
        // and otherwise uses the visualization_catalog_width dimension; the layout params object
        // is changed in place.
        if ((controller!! as CatalogControllerImpl).layout() == CatalogController.Layout.VISUALIZATION) {
            val params = v.layoutParams
            params.width = if ((controller!! as CatalogControllerImpl).catalogNavigation().isFullWidth) {
                ViewGroup.LayoutParams.MATCH_PARENT
            } else {
                resources.getDimensionPixelOffset(R.dimen.visualization_catalog_width)
            }
        }
        withViews {
            // R.color.background is used only for replacement collections, and only when the
            // boolean resource enables it; every other screen uses background_darker.
            val clearBackground = resources.getBoolean(
                R.bool.configurator_catalog_replacement_clear_background
            ) && baseCatalogItem.type == CatalogItem.Type.COLLECTION_FOR_REPLACEMENT
            root.setBackgroundResource(if (clearBackground) R.color.background else R.color.background_darker)
            // at the catalogue's first screen, the back button closes the multi-catalogue that shows it
            button(BottomButtons.BACK)
                .setOnClickListener { if (!handleBackRequest()) (parentFragment as? MultiCatalogFragment)?.close() }
            // The title is set once layout has run, with updateToolbar true so the toolbar title
            // is refreshed as well as the subtitle.
            runAfterLayout { onTitleChanged(true) }
        }
        return v
    }

    /**
     * The two keys are the ones openHelp accepts.
     */
    override fun onDestroyView() {
        // The help shown over this screen goes when another screen takes its place
        listOf("CATALOG_SCREEN_CATEGORY_ID", "CATALOG_SCREEN_FURNITURES_ID").forEach { (requireActivity() as BaseActivity).remove(it) }
        super.onDestroyView()
    }

    /**
     * Unregistering comes before clearing the field because the call needs the controller
     * reference; after this, paths that assert controller!! fail.
     */
    override fun onDetach() {
        controller!!.unregister(this)
        controller = null
        multiCatalogController = null
        super.onDetach()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // mCatalogBackground is restored from this key in onCreate.
        outState.putString("CATALOG_BACKGROUND_KEY", mCatalogBackground)
        super.onSaveInstanceState(outState)
    }

    /**
     * Both back paths answer false while views are gone and otherwise delegate to
     * handleBackRequest.
     */
    override fun onBackPressed(): Boolean {
        return withViewsOrElse({ false }) { handleBackRequest() }
    }

    override fun onBackPressedInDrawer(): Boolean {
        return withViewsOrElse({ false }) { handleBackRequest() }
    }

    override fun reloadOldState(): Boolean {
        return reloadOldState
    }

    override fun reloadSearch() {
        // Clears the search view.
        withViews {
            search.clear()
        }
    }

    /**
     * Gives the view holder and its search display the same inflated root.
     */
    override fun createViewInternal(root: View): CatalogView {
        return CatalogView(root, FurnitureSearchView(root))
    }

    /**
     * Handles only the two catalog screen keys and passes the key itself as the last showcase
     * argument. The category key shows sentence_help_catalog and the furnitures key shows
     * sentence_help_category. Other keys are passed to the base class, and this method then
     * returns false.
     */
    override fun openHelp(key: Any): Boolean {
        val helpContent: String?
        helpContent = when (key) {
            "CATALOG_SCREEN_CATEGORY_ID" -> "CATALOG_SCREEN_CATEGORY_ID"
            "CATALOG_SCREEN_FURNITURES_ID" -> "CATALOG_SCREEN_FURNITURES_ID"
            else -> null
        }
        if (helpContent != null) {
            val text =
                if ("CATALOG_SCREEN_CATEGORY_ID" == helpContent) R.string.sentence_help_catalog else R.string.sentence_help_category
            ShowcaseDisplayer.show(
                activity!!,
                Optional.absent(),
                R.layout.showcase_catalog_common,
                text,
                helpContent
            )
            return true
        }
        super.openHelp(key)
        return false
    }

    override fun onNavigationChanged(newItem: CatalogItem, direction: AnimationDirection?) {
        // Does nothing until both the controller and its base navigation exist.
        val controller = controller ?: return
        val controllerImpl = controller as CatalogControllerImpl
        val navigation = controllerImpl.catalogNavigation().baseNavigation ?: return

        // If the company of the selected item displays a catalog background ...
        val company = newItem.company
        // Backgrounds change only for items whose company displays catalog backgrounds. A category
        // photo URL comes first, then the company background URL, then the bundled drawable; the
        // navigation direction is passed along with each.
        if (company != null && company.isDisplayCatalogBackground) {
            // Gets the Url of the category background, if the item has a category.
            val category = newItem.category
            // A category with id -1 is treated like no category. When a category is used, its
            // photo Optional is read with get(), so the photo must be present.
            mCatalogBackground = if (category != null && category.id() != -1L) {
                DocumentUrls.url(newItem.category.photo().get().asDocument())
            } else {
                null
            }
            // mCatalogBackground keeps only the category URL; the company and default backgrounds
            // are not stored in it.
            if (mCatalogBackground != null) {
                CatalogFragmentBackground.show(
                    childFragmentManager,
                    mCatalogBackground,
                    direction
                ) // Display this URL

                // Otherwise, uses the company or default background.
            } else {
                val companyBg = newItem.company.catalogBackground
                if (companyBg.isPresent && companyBg.get().url() != null) {
                    CatalogFragmentBackground.show(
                        childFragmentManager,
                        DocumentUrls.url(companyBg.get().asDocument()),
                        direction
                    ) // Display this URL
                } else {
                    CatalogFragmentBackground.show(
                        childFragmentManager,
                        R.drawable.catalog_background,
                        direction
                    ) // Display this drawable
                }
            }
        }

        // Controls the search fragment visibility if the current item is a search results one.
        val onSearchResults = newItem.type == CatalogItem.Type.SEARCH_RESULTS
        // Navigating to search results opens the panel and any other item closes it, so leaving
        // the results also removes the SEARCH screen.
        setSearchDisplayed(onSearchResults)

        // If the controller allows its catalog fragments to manage the back button ...
        if (controllerImpl.hasBackButton()) {
            // DRAWER is chosen only in the fullscreen layout, at the root, on a non-datasheet
            // item; every other case performs BACK. For example, a fullscreen root showing
            // categories gives DRAWER, and the same root showing a datasheet gives BACK.
            var action: NavigationAction? = null
            val layout = controllerImpl.layout()
            if (layout == CatalogController.Layout.FULLSCREEN && navigation.isRootDisplayed && newItem.type != CatalogItem.Type.DATASHEET) {
                action = NavigationAction.DRAWER
            }
            performAction(if (action != null) action else NavigationAction.BACK)
        }
    }

    /**
     * Each of the three buttons is shown or hidden from the navigation's buttonStates; a hidden
     * button keeps its previous listener and text.
     */
    override fun updateButtons(currentItem: CatalogItem) {
        withViews {
            /*
             * Back Button
             */
            val back = (controller!! as CatalogControllerImpl).catalogNavigation().buttonStates
                .isDisplayed(CatalogController.Screen.BACK)
            setButtonDisplayed(BottomButtons.BACK, back)
            if (back) {
                // No parent means the catalog's first screen, so the button shows a close icon.
                // With a parent it shows a back arrow labelled, when the bar has text, with
                // catalogs for main categories or catalog lists, or else the category name, or
                // else the catalog name.
                val parent = (controller!! as CatalogControllerImpl).catalogNavigation().baseNavigation?.parent
                val button = button(BottomButtons.BACK) as TalrerelButton
                val hasContent = hasText
                if (parent == null) {
                    button.setDrawables(R.drawable.ic_action_close, 0, 0, 0)
                    if (hasContent) button.text = getString(R.string.close)
                } else {
                    button.setDrawables(R.drawable.ic_action_arrow_left, 0, 0, 0)
                    if (hasContent) {
                        // We apply a specific title here.
                        if (parent.kind == CatalogItem.Kind.MAIN_CATEGORIES || parent.kind == CatalogItem.Kind.CATALOGS) {
                            button.text = getString(R.string.catalogs)
                        } else if (parent.category != null) {
                            button.text = NameFormatter.format(context, parent.category)
                        } else {
                            button.text = NameFormatter.format(context, parent.catalog!!)
                        }
                    }
                }
                // Without text the label is cleared, so only the icon shows.
                if (!hasContent) button.text = null
            }

            /*
             * Search Button
             */
            val search = (controller!! as CatalogControllerImpl).catalogNavigation().buttonStates
                .isDisplayed(CatalogController.Screen.SEARCH)
            setButtonDisplayed(BottomButtons.SEARCH, search)
            if (search) {
                // Set again on each update; setOnClickListener replaces the previous listener.
                button(BottomButtons.SEARCH).setOnClickListener { onSearchButtonClicked() }
                val tintSearch = buttonForTinting(BottomButtons.SEARCH)
                // The enabled and disabled states differ only in colour: neutral theme colours
                // when enabled and opaque background colours otherwise. The listener above is set
                // in both cases, so the button stays clickable.
                if ((controller!! as CatalogControllerImpl).catalogNavigation().buttonStates
                        .isEnabled(CatalogController.Screen.SEARCH)
                ) {
                    tintSearch.setBackgroundTint(
                        AppCompatResources.getColorStateList(
                            context,
                            R.color.buttons_themable_neutral_background
                        )
                    )
                    tintSearch.setTopColor(
                        AppCompatResources.getColorStateList(
                            context,
                            R.color.button_themable_neutral_top_color
                        )
                    )
                    tintSearch.setDrawableTint(
                        AppCompatResources.getColorStateList(
                            context,
                            R.color.button_themable_neutral_top_color
                        )
                    )
                } else {
                    tintSearch.setBackgroundTint(
                        AppCompatResources.getColorStateList(
                            context,
                            R.color.buttons_background_opaque
                        )
                    )
                    tintSearch.setTopColor(
                        AppCompatResources.getColorStateList(
                            context,
                            R.color.buttons_background_opaque_top_color
                        )
                    )
                    tintSearch.setDrawableTint(
                        AppCompatResources.getColorStateList(
                            context,
                            R.color.buttons_background_opaque_top_color
                        )
                    )
                }
            }

            /*
             * Third Button
             */
            val all = (controller!! as CatalogControllerImpl).catalogNavigation().buttonStates
                .isDisplayed(CatalogController.Screen.SEE_ALL)
            setButtonDisplayed(BottomButtons.SEE_ALL, all)
            if (all) {
                // Reads controller at click time, so a click after onDetach does nothing.
                button(BottomButtons.SEE_ALL).setOnClickListener {
                    controller?.let { (it as CatalogControllerImpl).showAllChildren() }
                }
            }
        }
    }

    /**
     * Keys of the bottom bar map built in CatalogView; SEE_ALL is the third button.
     */
    internal enum class BottomButtons {
        BACK, SEARCH, SEE_ALL
    }

    companion object {
        /**
         * Creates a [CatalogFragment] displaying the given item.
         *
         * @param padding          the bottom padding added to the catalog container.
         * @param targetController the controller type, to know how to display this fragment.
         * @param reloadState      True to reload the latest navigation state.
         * @param itemsToDisplay   The item to display.
         * @return a new [CatalogFragment].
         */
        fun newInstance(
            padding: Int,
            targetController: ControllerBase.CatalogVisualization,
            reloadState: Boolean,
            itemsToDisplay: CatalogItem
        ): CatalogFragment {
            val f = CatalogFragment()
            val args = Bundle()

            // Configures display.
            val placement = if (targetController.isInDrawer) BaseFragment.DisplayMode.DRAWER else BaseFragment.DisplayMode.NORMAL
            // Drawer visualizations get DRAWER mode, which onAttach, onCreateView and bindViews
            // read back through displayMode().
            BaseFragment.fillArguments(args, placement, targetController)
            args.putBoolean("RELOAD_STATE_KEY", reloadState)
            args.putInt("HOME_CATALOG_PADDING_KEY", padding)
            val items = ArrayList<CatalogItem>()
            items.add(itemsToDisplay)
            // Stored as a one-element ArrayList under CATALOG_ITEM_KEY, the form that
            // baseCatalogItems reads.
            args.putSerializable("CATALOG_ITEM_KEY", items)
            f.arguments = args
            return f
        }
    }
}
