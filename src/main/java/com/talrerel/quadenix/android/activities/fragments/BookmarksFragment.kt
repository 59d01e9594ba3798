/*
 * Shows the user's bookmarked furniture in a grid, either inside a drawer or in a full activity,
 * with an empty view whose button opens the catalog. onAttach picks a bookmarks controller by
 * display mode and sets it up once, onCreate builds the adapter and registers the fragment as its
 * listener, and onCreateView wires that adapter into the grid. refreshContent turns the session's
 * bookmarked ids into Furniture objects through the data layer, collects them on the main thread
 * and passes the whole list to the adapter when loading completes. Item callbacks go to the
 * controller, an external browser, the visualization loader or the bookmark toggle, which
 * invalidates the same BOOKMARKS refreshable that refreshContent checks.
 */
package com.talrerel.quadenix.android.activities.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.internal.measurement.AppHelpers
import com.google.common.base.Optional
import com.talrerel.quadenix.android.activities.RefreshUtils
import app.controllers.catalog.BookmarksControllerImpl
import app.photo.adapter.CategoryChildAdapter
import com.talrerel.quadenix.android.interfaces.controllers.BookmarksController
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.runtimeObjects.navigation.catalog.CatalogItem
import com.talrerel.quadenix.android.util.ErrorForwarder
import app.glide.request.ExternalBrowser
import app.glide.request.FurnitureActions
import com.talrerel.quadenix.android.util.FurnitureLoadCallback
import com.talrerel.quadenix.android.util.FurnitureOpener
import com.talrerel.quadenix.android.util.recycler.RecyclerHelper
import com.talrerel.quadenix.android.util.views.FragmentViewContent
import com.talrerel.quadenix.android.util.views.TalrerelButton
import com.talrerel.quadenix.core.controller.application.ControllerApp
import com.talrerel.quadenix.android.activities.navigation.NavigationAction
import com.talrerel.quadenix.core.controller.reporting.CrashReport
import com.talrerel.quadenix.core.controller.utils.FurnitureNavigator
import com.talrerel.quadenix.core.data.session.DressingRegistry
import com.talrerel.quadenix.core.datalayer.DataLayer
import com.talrerel.quadenix.core.images.ImageScaleType
import com.talrerel.quadenix.core.model.objects.server.Furniture
import com.talrerel.quadenix.core.model.objects.server.ServerCapture
import app.util.CollectionUtils
import io.reactivex.android.schedulers.AndroidSchedulers

class BookmarksFragment : BaseFragment<BookmarksFragment.BookmarkView>(),
    CategoryChildAdapter.CategoryChildListListener {
    /**
     * Set in onAttach and cleared in onDetach; the callbacks dereference it with !!, so they must
     * only run while the fragment is attached.
     */
    var controller: BookmarksController? = null
    /**
     * Created in onCreate rather than onCreateView, so the same adapter and its list are kept when
     * the view is rebuilt.
     */
    var mAdapter: CategoryChildAdapter? = null

    /**
     * Key under which the bookmark-loading subscription is registered with subscriptionManager().
     */
    enum class BookmarksSubscriptions {
        DATA
    }

    class BookmarkView(root: View) : FragmentViewContent(root) {
        /**
         * Each view is looked up on first access, so it must not be read before the root view is
         * bound.
         */
        internal val recycler: RecyclerView by CollectionUtils.unsafeLazy {
            findView(R.id.fragment_bookmarks_recycler) as RecyclerView
        }
        internal val emptyView: View by CollectionUtils.unsafeLazy {
            findView(android.R.id.empty)
        }
        internal val browseCatalogButton: TalrerelButton by CollectionUtils.unsafeLazy {
            // Looked up inside emptyView, not the root; requireViewById throws if the id is
            // missing there.
            emptyView.requireViewById<TalrerelButton>(R.id.fragment_bookmarks_empty_button)
        }

        /**
         * Nothing to bind eagerly, because every view above resolves itself lazily.
         */
        override fun bindViews(savedState: Bundle?) {
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // DRAWER mode maps to BOOKMARKS_IN_DRAWER and any other mode maps to
        // BOOKMARKS_IN_ACTIVITY, so each presentation gets its own controller.
        controller = controllers().get(
            if (displayMode() === BaseFragment.DisplayMode.DRAWER) ControllerBase.CatalogVisualization.BOOKMARKS_IN_DRAWER else ControllerBase.CatalogVisualization.BOOKMARKS_IN_ACTIVITY
        ) as BookmarksController
        if (controller == null) {
            throw ClassCastException("${activity!!.localClassName} must implement BookmarksController")
        }
        // The first attach sets the controller's mode and marks it initialized, so later attaches
        // reuse it unchanged; this step requires the BookmarksControllerImpl type.
        if (!controller!!.isInitialized) {
            val controllerImpl = controller!! as BookmarksControllerImpl
            controllerImpl.setMode(displayMode())
            controllerImpl.isInitialized = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mAdapter = CategoryChildAdapter(this, controllers(), null, ImageScaleType.FIT_CENTER, false)
        // Registering here routes the adapter's click events to the on...Clicked methods below.
        mAdapter!!.listeners.add(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_bookmarks_normal, container, false)
        bindViewContent(view, savedInstanceState)
        // The column count comes from a resource that depends on display mode, so the drawer and
        // activity grids can differ.
        val columns =
            resources.getInteger(if (displayMode() === BaseFragment.DisplayMode.DRAWER) R.integer.bookmarks_recyclers_indrawer_columns else R.integer.bookmarks_recyclers_columns)
        withViews {
            recycler.setHasFixedSize(true)
            browseCatalogButton.text = AppHelpers.text(context, R.string.catalog)
            browseCatalogButton.setOnClickListener { controller!!.openCatalog() }
            val grid = RecyclerHelper.grid(recycler, mAdapter!!, 1)
            grid.setColumns(columns)
            grid.setItemsMargin(resources.getDimensionPixelOffset(R.dimen.categorychild_recyclers_itemsmargin))
            grid.emptyView = emptyView
            setupRecycler(grid)
            // Only the drawer version sets its own title and a BACK navigation action.
            if (displayMode() === BaseFragment.DisplayMode.DRAWER) {
                displayTitle(getString(R.string.favorite))
                performAction(NavigationAction.BACK)
            }
        }
        return view
    }

    override fun onDetach() {
        controller = null
        super.onDetach()
    }

    override fun createViewInternal(root: View): BookmarkView {
        return BookmarkView(root)
    }

    override fun refreshContent(vararg refreshables: ControllerApp.Refreshable) {
        // Reloading happens only when BOOKMARKS is among the refreshables, as RefreshUtils
        // decides.
        if (RefreshUtils.needsRefresh(
                ControllerApp.Refreshable.BOOKMARKS,
                refreshables = *refreshables
            )
        ) {
            // Each emitted id collection is flat-mapped into a stream of Furniture objects from
            // the data layer.
            val furnitures = DressingRegistry.instance().session().bookmarks().furnitureIds()
                .flatMap { ids -> DataLayer.furnitures().getByIds(ids) }
            // Items gather across onNext calls, and the adapter is updated only on completion. For
            // example, three bookmarks give three adds, then one setFurnitures call with three
            // items. On error the adapter keeps its previous list.
            val items = ArrayList<Furniture>()
            subscriptionManager().add(BookmarksSubscriptions.DATA) {
                furnitures
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { furniture: Furniture -> items.add(furniture) },
                        { throwable: Throwable -> CrashReport.of(throwable).event.send() },
                        { mAdapter!!.setFurnitures(items) }
                    )
            }
        }
    }

    /**
     * Category URL clicks are ignored on this screen.
     */
    override fun onCategoryUrlClicked(urlToOpen: String) {}

    override fun onFurnitureClicked(
        item: CategoryChildAdapter.CategoryChildItem,
        furniture: Furniture,
        position: Int
    ) {
        controller!!.showFurniture(furniture, position)
    }

    /**
     * Returning false leaves long clicks unconsumed.
     */
    override fun onFurnitureLongClicked(
        item: CategoryChildAdapter.CategoryChildItem,
        furniture: Furniture,
        position: Int
    ): Boolean = false

    override fun onFurnitureWebClicked(item: CategoryChildAdapter.CategoryChildItem, furniture: Furniture) {
        // The check guards the Guava Optional.get call below, which throws when the value is
        // absent.
        if (furniture.hasUrl()) {
            ExternalBrowser.open(activity!!, furniture.url().get())
        }
    }

    override fun onFurnitureVisualizeClicked(
        item: CategoryChildAdapter.CategoryChildItem,
        furniture: Furniture,
        position: Int
    ) {
        val fragmentActivity = activity!!
        val subscriptions = subscriptionManager()
        val id = furniture.id()
        // The same handler serves both the load callback and the ErrorForwarder, and each crash
        // report is tagged with the furniture id.
        val onError: (Throwable) -> Unit = { throwable ->
            CrashReport.of(throwable).apply { addInfo("furniture ${furniture.id()}") }.event.send()
        }
        // Loads the furniture, then opens it in visualization mode
        val mode = CatalogItem.OpenMode.VISUALIZE
        val loadCallback = FurnitureLoadCallback(subscriptions, onError)
        // The furniture is loaded by id with no extra option, and FurnitureOpener then opens it in
        // VISUALIZE mode for the hosting activity.
        FurnitureNavigator.loadFurniture(
            id,
            Optional.absent(),
            subscriptions,
            FurnitureOpener(fragmentActivity, mode, loadCallback, null),
            ErrorForwarder(onError)
        )
    }

    override fun onFurnitureBookmarkClicked(
        item: CategoryChildAdapter.CategoryChildItem,
        furniture: Furniture,
        position: Int
    ) {
        // Any successful toggle, whatever its Boolean result, invalidates BOOKMARKS so the list
        // can be reloaded; failures are reported with the furniture id.
        FurnitureActions.toggleBookmark(
            furniture,
            subscriptionManager(),
            { _: Boolean -> controllers().invalidate(ControllerApp.Refreshable.BOOKMARKS) },
            { throwable: Throwable ->
                CrashReport.of(throwable).apply { addInfo("furniture ${furniture.id()}") }.event.send()
            }
        )
    }

    /**
     * Server capture visualization has no action on this screen.
     */
    override fun onServerCaptureVisualizeClicked(
        item: CategoryChildAdapter.CategoryChildItem,
        serverCapture: ServerCapture
    ) {
    }

    companion object {
        /**
         * Instantiates a new instance of this fragment
         *
         * @param openingMode the current [BaseFragment.DisplayMode] of this fragment
         * @return the new fragment
         */
        fun newInstance(openingMode: BaseFragment.DisplayMode): BookmarksFragment {
            // The display mode goes into the argument bundle through fillArguments, with null for
            // the remaining argument.
            return BookmarksFragment().apply {
                arguments = Bundle().also {
                    BaseFragment.fillArguments(it, openingMode, null)
                }
            }
        }
    }
}
