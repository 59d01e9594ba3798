/*
 * Shows the children of one catalog item (furniture and captures of a category, a collection,
 * search results, bookmarks or every subcategory) in a grid, and passes taps on them to the
 * catalog controller. onAttach looks up the controller and onDetach drops it. onCreate builds the
 * adapter and selection mode from the CatalogItem argument, and onCreateView sets up the grid.
 * refreshContent picks a Flowable of children by item type and hands it to a ChildrenLoader
 * registered under the DATA key. When the adapter reports data, onDataReady restores the scroll
 * position, preselects the current furniture for a replacement and hides the loading view, while
 * onDestroyView saves the position into the same CatalogItem instance that onDataReady reads.
 */
package com.talrerel.quadenix.android.activities.fragments.catalog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.common.base.Optional
import com.talrerel.quadenix.android.activities.RefreshUtils
import com.talrerel.quadenix.android.activities.controllers.CatalogControllerImpl
import com.talrerel.quadenix.android.activities.fragments.BaseFragment
import app.photo.adapter.CategoryChildAdapter
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase
import com.talrerel.quadenix.android.interfaces.controllers.catalog.CatalogController
import com.talrerel.quadenix.android.optimumambiance.R
import app.preferences.AppPreferences
import com.talrerel.quadenix.android.runtimeObjects.navigation.catalog.CatalogItem
import app.glide.request.AnimationStyle
import app.glide.request.AnimationType
import app.glide.request.ExternalBrowser
import app.glide.request.ViewAnimator
import com.talrerel.quadenix.android.util.recycler.AbstractAdapter
import com.talrerel.quadenix.android.util.recycler.RecyclerActionMode
import com.talrerel.quadenix.android.util.recycler.RecyclerHelper
import com.talrerel.quadenix.android.util.views.FragmentViewContent
import com.talrerel.quadenix.android.util.views.LoadingViewUtils
import com.talrerel.quadenix.core.controller.application.ControllerApp
import com.talrerel.quadenix.core.data.manager.DataManager
import com.talrerel.quadenix.core.datalayer.DataLayer
import com.talrerel.quadenix.core.datalayer.cached.FurnitureData
import com.talrerel.quadenix.core.model.objects.server.CategoryChild
import com.talrerel.quadenix.core.model.objects.server.Furniture
import com.talrerel.quadenix.core.model.objects.server.ServerCapture
import io.reactivex.Flowable
import kotlin.jvm.internal.Ref
import java.util.Locale

/**
 * The fragment is its own listener for item clicks, selection-mode callbacks and adapter data
 * events; BaseFragment builds the view holder type argument through createViewInternal.
 */
class CatalogCategoryChildFragment :
    BaseFragment<CatalogCategoryChildFragment.FurnitureViewHolder>(),
    CategoryChildAdapter.CategoryChildListListener,
    RecyclerActionMode.ActionModeListener,
    AbstractAdapter.AdapterDataListener {

    /**
     * Key under which refreshContent adds the children loader to subscriptionManager().
     */
    enum class FurnitureSubscription {
        DATA
    }

    private lateinit var mAdapter: CategoryChildAdapter
    private lateinit var mActionMode: RecyclerActionMode<CategoryChildAdapter.CategoryChildItem>
    /**
     * Read once from the arguments and then cached, so later changes to its scrollPosition persist
     * for this fragment; arguments must have been set, as newInstance does, or the !! throws.
     */
    private val catalogItem: CatalogItem by lazy {
        arguments!!.getSerializable(CATALOG_ITEM_KEY) as CatalogItem
    }
    /**
     * Non-null only between onAttach and onDetach; the controller getter below throws outside that
     * window.
     */
    private var controllerInternal: CatalogController? = null
    private val controller: CatalogController
        get() = controllerInternal!!

    /**
     * Help is shown only when the item is not a search result, the mode is not HOME, and the
     * screen flag for the given id is set.
     */
    override fun displayAutomaticHelp() {
        if (catalogItem.type != CatalogItem.Type.SEARCH_RESULTS) {
            if ((controller as CatalogControllerImpl).displayMode() != CatalogController.Mode.HOME && AppPreferences.isScreenFlagged(
                    requireContext(),
                    "CATALOG_SCREEN_FURNITURES_ID"
                )
            ) {
                (controller as CatalogControllerImpl).displayHelp("CATALOG_SCREEN_FURNITURES_ID")
            }
        }
    }

    /**
     * toList turns all bookmarked ids into one list, so the flatMap gets a single inner source:
     * one getByIds call for every id. delayErrors is false, so an error ends the stream at once.
     * Its items are then cast to CategoryChild.
     */
    private fun bookmarks(): Flowable<CategoryChild> {
        val bufferSize = Flowable.bufferSize()
        return DataManager.bookmarks()
            .bookmarks.toList()
            .toFlowable().flatMap(
                { ids -> DataLayer.furnitures().getByIds(ids) },
                false,
                bufferSize,
                bufferSize
            )
            .cast(CategoryChild::class.java)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The controller is found by the target controller stored in the arguments; the cast
        // throws if it is not a CatalogController.
        controllerInternal = controllers().get(targetController()!!) as CatalogController
        controller.register(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // catalogItem.catalog must be non-null here; the result tells the adapter how to collapse
        // furniture.
        val collapsingFurnitures = displaySettings(
            catalogItem.catalog!!,
            catalogItem.category
        )
        // The last argument is true only in VISUALIZATION mode.
        mAdapter = CategoryChildAdapter(
            this, controllers(), catalogItem.catalog, collapsingFurnitures,
            (controller as CatalogControllerImpl).displayMode() == CatalogController.Mode.VISUALIZATION
        )
        // Through this listener the adapter calls onDataReady and the grid's data callbacks on
        // this fragment.
        mAdapter.dataListeners.add(this)
        val isReplacement =
            catalogItem.type == CatalogItem.Type.COLLECTION_FOR_REPLACEMENT
        // Only a collection shown for a replacement lets the user select an item, and then only
        // one.
        val selectionMode = if (isReplacement)
            RecyclerActionMode.SelectionMode.SINGLE_SELECTION
        else
            RecyclerActionMode.SelectionMode.NONE
        mActionMode = RecyclerActionMode(
            mAdapter, this, selectionMode
        )
        // Alpha selection and schematic view are switched on from resource flags, and only for
        // replacements.
        if (isReplacement) {
            if (resources.getBoolean(R.bool.configurator_catalog_replacement_alpha_selection)) {
                mAdapter.alphaSelection = true
            }
            if (resources.getBoolean(R.bool.configurator_catalog_replacement_schematic_view)) {
                mAdapter.schematicView = true
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_furniture_grid, container, false)
        bindViewContent(view, savedInstanceState)
        withViews {
            recycler.setHasFixedSize(true)
            // A single-column adapter wins. Otherwise fullscreen state overrides the display mode:
            // with mode DRAWER but fullscreen set, the value becomes FULLSCREEN and the default
            // categorychild_recyclers_columns count is used. DRAWER and VISUALIZATION have their
            // own counts, and every other mode gets the default.
            val columns: Int = if (mAdapter.singleColumn) {
                1
            } else {
                val displayMode = (controller as CatalogControllerImpl).displayMode()
                val visualization = if ((controller as CatalogControllerImpl).catalogState().isFullscreen)
                    CatalogController.Mode.FULLSCREEN
                else
                    displayMode
                when (visualization) {
                    CatalogController.Mode.DRAWER -> resources.getInteger(R.integer.categorychild_recyclers_indrawer_columns)
                    CatalogController.Mode.VISUALIZATION -> resources.getInteger(R.integer.categorychild_recyclers_visualization_columns)
                    CatalogController.Mode.FULLSCREEN -> resources.getInteger(R.integer.categorychild_recyclers_columns)
                    else -> resources.getInteger(R.integer.categorychild_recyclers_columns)
                }
            }
            val grid = RecyclerHelper.grid(
                recycler, mAdapter, LinearLayoutManager.VERTICAL
            )
            grid.setColumns(columns)
            grid.setDataListener(this@CatalogCategoryChildFragment)
            grid.setItemsMargin(
                resources.getDimensionPixelOffset(
                    R.dimen.categorychild_recyclers_itemsmargin
                )
            )
            val emptyView = view.requireViewById<TextView>(android.R.id.empty)
            val isSearchResult =
                catalogItem.type == CatalogItem.Type.SEARCH_RESULTS
            // Bookmarks get the empty-favourites text, search results read "0 " followed by the
            // results string, and every other type gets the empty-catalog text.
            emptyView.text = if (catalogItem.type == CatalogItem.Type.BOOKMARKS) getString(
                R.string.sentence_empty_favorite
            ) else if (isSearchResult) "0 " + getString(R.string.results) else getString(
                R.string.catalog_empty
            )
            grid.emptyView = emptyView
            setupRecycler(grid)
            // The recycler gets an alpha-out animation that is made instant and started at once.
            val animator = ViewAnimator.of(
                recycler,
                AnimationStyle.ALPHA_OUT
            )
            animator.animationType = AnimationType.INSTANT
            animator.start()
        }
        return view
    }

    override fun onDataReady() {
        withViews {
            // The saved scroll position is consumed only once
            val position = catalogItem.scrollPosition
            catalogItem.scrollPosition = null
            RecyclerHelper.restorePosition(
                this@CatalogCategoryChildFragment,
                mAdapter,
                position,
                RestoreScrollAction(recycler)
            )
            withViews(RecyclerViewCallback(recycler))
            // For a replacement with an existing configuration, the adapter item for its furniture
            // is marked selected, so the single selection starts on the furniture already in use.
            if (catalogItem.type == CatalogItem.Type.COLLECTION_FOR_REPLACEMENT && catalogItem.configuration() != null) {
                val furniture = mAdapter.itemFor(
                    catalogItem.configuration()!!.furniture()
                )
                mActionMode.setSelected(furniture, true)
            }
            // Hidden last, once position and selection are in place.
            loadingView.hide()
        }
    }

    /**
     * The position is saved before super.onDestroyView while the recycler is still bound;
     * ScrollPositionSaver gets the same CatalogItem that onDataReady reads.
     */
    override fun onDestroyView() {
        withViews {
            RecyclerHelper.savePosition(
                this@CatalogCategoryChildFragment, RecyclerPositionProvider(
                    this@CatalogCategoryChildFragment,
                    recycler
                ), ScrollPositionSaver(catalogItem)
            )
        }
        super.onDestroyView()
    }

    override fun onDetach() {
        // Unregister first: once controllerInternal is null, the controller getter throws.
        controller.unregister(this)
        controllerInternal = null
        super.onDetach()
    }

    /**
     * The selection mode adds no menu actions, so a menu click is never handled here.
     */
    override fun onDestroyActionMode() {}
    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        return true
    }

    override fun onActionMenuClicked(menuId: Int): Boolean {
        return false
    }

    override fun createViewInternal(root: View): FurnitureViewHolder {
        return FurnitureViewHolder(root)
    }

    /**
     * Refreshables not concerning category children skip the reload entirely, but bookmarks can
     * still be refreshed below.
     */
    override fun refreshContent(vararg refreshables: ControllerApp.Refreshable) {
        withViews {
            val childrenConcerned = RefreshUtils.needsRefresh(
                ControllerApp.Refreshable.CATEGORY_CHILDREN,
                refreshables = *refreshables
            )
            // Without any explicit refreshable, reload only when the adapter asks for it
            val refreshNeeded = if (childrenConcerned && refreshables.isEmpty()) mAdapter.isEmpty() else childrenConcerned
            // Traced: with no refreshables and a non-empty adapter, refreshNeeded is false, so the
            // existing items are replayed through onDataReady. With CATEGORY_CHILDREN passed
            // explicitly, a full reload runs even when the adapter has items.
            if (refreshNeeded) {
                // Search results always show the loader; other types show it only while the
                // adapter is empty.
                if (catalogItem.type == CatalogItem.Type.SEARCH_RESULTS) loadingView.show() else loadingView.showIfEmpty(
                    mAdapter
                )
                // In VISUALIZATION mode only displayable furniture is requested; every other mode
                // gets all of it.
                val childrenType =
                    if ((controller as CatalogControllerImpl).displayMode() == CatalogController.Mode.VISUALIZATION) FurnitureData.DisplayableRule.ONLY_DISPLAYABLE else FurnitureData.DisplayableRule.ALL
                // DIRECT_CHILDREN and any other type fall back to the category's children.
                val children: Flowable<CategoryChild> = when (catalogItem.type) {
                    CatalogItem.Type.ALL_CHILDREN -> allChildren(childrenType)
                    CatalogItem.Type.BOOKMARKS -> bookmarks()
                    CatalogItem.Type.COLLECTION,
                    CatalogItem.Type.COLLECTION_FOR_REPLACEMENT -> childrenOfCollection(childrenType)
                    CatalogItem.Type.SEARCH_RESULTS -> childrenForSearchResults(childrenType)
                    CatalogItem.Type.DIRECT_CHILDREN -> childrenOfCategory(childrenType)
                    else -> childrenOfCategory(childrenType)
                }
                // A fresh list and flag are made for each reload and shared with the loader; the
                // BooleanRef is a mutable box both sides can see.
                val listHolder = ArrayList<CategoryChild>()
                val loaded = Ref.BooleanRef()
                loaded.element = false
                subscriptionManager().add(
                    FurnitureSubscription.DATA,
                    ChildrenLoader(this@CatalogCategoryChildFragment, this, children, listHolder, loaded)
                )
            } else if (childrenConcerned) {
                // A grid made again shows the items the adapter already holds, once it is set up
                runAfterLayout { onDataReady() }
            }
            // Runs on its own, independent of the reload decision above.
            if (RefreshUtils.needsRefresh(ControllerApp.Refreshable.BOOKMARKS, refreshables = *refreshables)) {
                mAdapter.refreshBookmarks()
            }
        }
    }

    /**
     * Empty when the item has no category. Otherwise concatWith subscribes to captures only after
     * the furniture stream completes, so furniture always comes before captures.
     */
    private fun childrenOfCategory(displayableRule: FurnitureData.DisplayableRule): Flowable<CategoryChild> {
        var children: Flowable<CategoryChild> = Flowable.empty<CategoryChild>()
        if (catalogItem.category != null) {
            val category = catalogItem.category!!
            children = DataLayer.furnitures().getChildrenOfCategory(
                category, (controller as CatalogControllerImpl).parametricInformation(),
                displayableRule,
                FurnitureData.RoomsMode.INCLUDE_ROOMS
            ).cast(CategoryChild::class.java)
                .concatWith(DataLayer.captures().capturesOfCategory(category))
        }
        return children
    }

    /**
     * Uses no search filter and includes rooms; empty when the item has no collection.
     */
    private fun childrenOfCollection(displayableRule: FurnitureData.DisplayableRule): Flowable<CategoryChild> {
        if (catalogItem.collection != null) {
            val id = catalogItem.collection!!.id()
            return DataLayer.furnitures().getChildrenOfCollection(
                catalogItem.catalog!!,
                id,
                (controller as CatalogControllerImpl).parametricInformation(),
                Optional.absent(),
                displayableRule,
                FurnitureData.RoomsMode.INCLUDE_ROOMS
            ).cast(
                CategoryChild::class.java
            )
        }
        return Flowable.empty<CategoryChild>()
    }

    /**
     * The catalog state must hold a search, or the !! throws.
     */
    private fun childrenForSearchResults(displayableRule: FurnitureData.DisplayableRule): Flowable<CategoryChild> {
        val searchState = Optional.of(
            (controller as CatalogControllerImpl).catalogState().search()!!
        )
        // Inside a collection the search excludes rooms.
        if (catalogItem.collection != null) {
            val id = catalogItem.collection!!.id()
            return DataLayer.furnitures().getChildrenOfCollection(
                catalogItem.catalog!!,
                id,
                (controller as CatalogControllerImpl).parametricInformation(),
                searchState,
                displayableRule,
                FurnitureData.RoomsMode.EXCLUDE_ROOMS
            ).cast(
                CategoryChild::class.java
            )
        }
        // Otherwise every subcategory of the item's category, or an absent Optional when it has
        // none, is gathered into one list and mapped by SearchChildrenMapper into children
        // matching the search.
        return DataLayer.categories().allSubcategories(
            Optional.fromNullable(
                catalogItem.category
            ), catalogItem.catalog!!
        ).toList().flatMapPublisher(
            SearchChildrenMapper(
                this,
                searchState,
                displayableRule
            )
        )
    }

    /**
     * cache() lets the two flatMapPublisher calls below share a single subcategory query instead
     * of running it twice. Furniture of all these categories is emitted first, then their
     * captures.
     */
    private fun allChildren(displayableRule: FurnitureData.DisplayableRule): Flowable<CategoryChild> {
        val categoryData = DataLayer.categories()
        val categoriesObs = categoryData.allSubcategories(
            Optional.fromNullable(
                catalogItem.category
            ), catalogItem.catalog!!
        ).toList().cache()
        return categoriesObs.flatMapPublisher { categories ->
            DataLayer.furnitures().getChildrenOfCategories(
                categories,
                Optional.absent(),
                (controller as CatalogControllerImpl).parametricInformation(),
                displayableRule,
                FurnitureData.RoomsMode.INCLUDE_ROOMS
            )
        }.cast(CategoryChild::class.java)
            .concatWith(categoriesObs.flatMapPublisher { categories ->
                DataLayer.captures().capturesOfCategories(
                    categories
                )
            })
    }

    /**
     * The controller action runs only when the selection mode does not consume the click; the same
     * pattern is used by the click handlers below.
     */
    override fun onServerCaptureVisualizeClicked(item: CategoryChildAdapter.CategoryChildItem, serverCapture: ServerCapture) {
        if (!mActionMode.handleClick(item)) {
            (controller as CatalogControllerImpl).visualizeCapture(serverCapture)
        }
    }

    /**
     * When the selection mode consumes the click, the chosen furniture is visualized instead of
     * opened.
     */
    override fun onFurnitureClicked(item: CategoryChildAdapter.CategoryChildItem, furniture: Furniture, position: Int) {
        if (!mActionMode.handleClick(item)) {
            (controller as CatalogControllerImpl).openFurniture(furniture, position)
        } else {
            // The furniture selected for a replacement is the one chosen.
            (controller as CatalogControllerImpl).visualizeFurniture(furniture, false)
        }
    }

    /**
     * Returns true when the selection mode consumed the long click; otherwise the controller
     * receives it and false is returned.
     */
    override fun onFurnitureLongClicked(item: CategoryChildAdapter.CategoryChildItem, furniture: Furniture, position: Int): Boolean {
        return if (!mActionMode.handleClick(item)) {
            controller.longClickFurniture(
                furniture,
                position
            )
            false
        } else {
            true
        }
    }

    /**
     * Bookmark taps do nothing in this fragment.
     */
    override fun onFurnitureBookmarkClicked(item: CategoryChildAdapter.CategoryChildItem, furniture: Furniture, position: Int) {}
    override fun onFurnitureVisualizeClicked(item: CategoryChildAdapter.CategoryChildItem, furniture: Furniture, position: Int) {
        if (!mActionMode.handleClick(item)) {
            (controller as CatalogControllerImpl).visualizeFurniture(furniture, false)
        }
    }

    override fun onFurnitureWebClicked(item: CategoryChildAdapter.CategoryChildItem, furniture: Furniture) {
        if (!mActionMode.handleClick(item)) {
            (controller as CatalogControllerImpl).openFurnitureWebPage(furniture)
        }
    }

    override fun onCategoryUrlClicked(urlToOpen: String) {
        // Needs the fragment to be attached to an activity, or the !! throws.
        ExternalBrowser.open(activity!!, urlToOpen)
    }

    /**
     * Holds this fragment's views. loadingView is set in bindViews, and the recycler is looked up
     * on first use.
     */
    class FurnitureViewHolder(root: View) : FragmentViewContent(root) {

        internal lateinit var loadingView: LoadingViewUtils.LoadingView
        internal val recycler: RecyclerView by lazy {
            findView(R.id.fragment_furniture_recycler) as RecyclerView
        }

        /**
         * Binds the loading layout and sets its text to the loading string.
         */
        override fun bindViews(savedState: Bundle?) {
            val loadingText: String = getString(R.string.loading)
            val loadingLayoutView: View = root.requireViewById(R.id.item_loading_layout)
            val loading = LoadingViewUtils.LoadingView(loadingLayoutView)
            loading.layout.requireViewById<TextView>(R.id.item_loading_text).text = loadingText
            loadingView = loading
        }

    }

    companion object {
        private const val CATALOG_ITEM_KEY = "CATALOG_ITEM_KEY"

        /**
         * The display mode is DRAWER when the target controller's name, upper-cased with the
         * default locale, contains "DRAWER". For example, "inDrawer" becomes "INDRAWER" and
         * matches; any other name gives NORMAL.
         */
        fun newInstance(
            catalogItem: CatalogItem,
            targetController: ControllerBase.CatalogVisualization
        ): CatalogCategoryChildFragment {
            val fragment = CatalogCategoryChildFragment()
            val data = Bundle()
            BaseFragment.fillArguments(
                data,
                if (targetController.name.uppercase(Locale.getDefault()).contains("DRAWER")) BaseFragment.DisplayMode.DRAWER else BaseFragment.DisplayMode.NORMAL,
                targetController
            )
            data.putSerializable(CATALOG_ITEM_KEY, catalogItem)
            fragment.arguments = data
            return fragment
        }
    }
}
