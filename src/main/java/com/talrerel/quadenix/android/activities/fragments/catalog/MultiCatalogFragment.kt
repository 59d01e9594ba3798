/*
 * Hosts the collection, catalog and bookmarks tabs of a multi-catalogue, backed by a
 * MultiCatalogControllerImpl shared through controllers(). newInstance stores the three
 * CatalogItems in the arguments, and onAttach copies them into the controller and picks a starting
 * tab. onCreateView wires the tab buttons and the close button, then builds the current tab's
 * CatalogFragment. Controller callbacks (reloadCatalogTab, titleChanged, availableTabsChange) then
 * refresh the views, and onDetach unregisters the fragment as a listener. The argument keys
 * written in newInstance must match the ones read in onAttach.
 */
package com.talrerel.quadenix.android.activities.fragments.catalog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.talrerel.quadenix.android.activities.controllers.MultiCatalogControllerImpl
import com.talrerel.quadenix.android.activities.fragments.BaseFragment
import com.talrerel.quadenix.android.interfaces.controllers.catalog.CatalogTab
import com.talrerel.quadenix.android.interfaces.controllers.catalog.MultiCatalogListener
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase.CatalogVisualization
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.runtimeObjects.navigation.catalog.CatalogItem
import com.talrerel.quadenix.android.util.views.TalrerelButton

/**
 * Ce fragment gère les onglets Collection/Catalogue/Favoris
 * Dépend de [MultiCatalogControllerImpl]
 *
 * @see CatalogFragment
 */
class MultiCatalogFragment : BaseFragment<MultiCatalogViewHolder>(), MultiCatalogListener {

    /**
     * Set in onAttach and cleared in onDetach, so it is null outside that window.
     */
    private var controller: MultiCatalogControllerImpl? = null

    /**
     * Controller callback: rebuilds the tab fragment for whatever tab the controller now reports
     * as current.
     */
    override fun reloadCatalogTab() {
        showCurrentTab(true)
    }

    private fun showCurrentTab(useAnimation: Boolean) {
        // Builds a fresh CatalogFragment for controller.currentTab() and hands it to
        // CatalogTabUpdate; when no tab is current, null is passed instead. Then only the button
        // of the current tab is activated.
        val block: (MultiCatalogViewHolder, MultiCatalogControllerImpl) -> Unit = { holder, controller ->
            val newFragment: CatalogFragment? = when (controller.currentTab()) {
                CatalogTab.CATALOG -> {
                    // The datasheet flavour of the multi-catalogue maps to the catalog datasheet
                    // view; any other target maps to the plain catalog view.
                    val visualization: CatalogVisualization = targetController().let {
                        when (it) {
                            CatalogVisualization.MULTI_CATALOG_DATASHEET_IN_VISUALIZATION -> CatalogVisualization.CATALOG_DATASHEET_IN_VISUALIZATION
                            else -> CatalogVisualization.CATALOG_IN_VISUALIZATION
                        }
                    }
                    // Passed as the fragment's reloadState: the saved navigation and its search are
                    // reset only on the first catalog tab display, and only when
                    // configurator_catalog_reset_catalog_tab_on_open is true. Every later display
                    // passes true and reloads them.
                    val reloadState = !isFirstCatalogTabDisplay || !holder.resources.getBoolean(R.bool.configurator_catalog_reset_catalog_tab_on_open)
                    // Cleared after the first catalog tab build, so later builds always reload the
                    // search.
                    isFirstCatalogTabDisplay = false
                    // Throws if CATALOG is current while the arguments carried no catalog item.
                    CatalogFragment.newInstance(0, visualization, reloadState, controller.catalogItem!!)
                }
                CatalogTab.COLLECTION -> {
                    // Only these two multi-catalogue targets have a collection counterpart; any
                    // other target throws.
                    val visualization: CatalogVisualization = when (targetController()) {
                        CatalogVisualization.MULTI_CATALOG_IN_VISUALIZATION -> CatalogVisualization.COLLECTION_IN_VISUALIZATION
                        CatalogVisualization.MULTI_CATALOG_REPLACEMENT_IN_VISUALIZATION -> CatalogVisualization.CATALOG_REPLACEMENT_IN_VISUALIZATION
                        else -> throw IllegalArgumentException("Unsupported controller ${targetController()}")
                    }
                    // The collection tab always passes false as the third argument and bookmarks
                    // always passes true; only the catalog tab varies it.
                    CatalogFragment.newInstance(0, visualization, false, controller.collectionItem!!)
                }
                CatalogTab.BOOKMARKS -> CatalogFragment.newInstance(0, CatalogVisualization.BOOKMARKS_IN_VISUALIZATION, true, controller.bookmarksItem!!)
                else -> null
            }

            runAction(CatalogTabUpdate(newFragment, this, holder, controller))

            holder.buttons.forEach { (tab: CatalogTab, button: TalrerelButton) ->
                button.isActivated = tab == controller.currentTab()
            }
        }
        withViews(ControllerBlockRunner(this, block))
    }

    /**
     * Kept per fragment instance rather than on the shared controller, so a new fragment resets
     * it.
     */
    private var isFirstCatalogTabDisplay: Boolean = true


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws if the arguments hold no target controller, or if the controller registered for
        // it is of another type.
        this.controller = controllers().get(targetController()!!) as MultiCatalogControllerImpl
        controller?.apply {
            listeners.add(this@MultiCatalogFragment)
            val bundle = arguments
            // Computed before the items are overwritten. For example, if a tab is already current
            // and the reset flag is false, the current tab is kept, yet the three items below are
            // still replaced from the bundle.
            val doNotResetCurrentTab = currentTab() != null && !resources.getBoolean(R.bool.configurator_catalog_reset_tab_on_open)
            bundle?.let {
                catalogItem = it.getSerializable("CATALOG_ITEM_KEY") as CatalogItem?
                collectionItem = it.getSerializable("COLLECTION_ITEM_KEY") as CatalogItem?
                bookmarksItem = it.getSerializable("BOOKMARKS_ITEM_KEY") as CatalogItem?
            }
            if (doNotResetCurrentTab) {
                // apply is inline, so this returns from onAttach itself and skips the tab
                // selection.
                return
            } else {
                // Priority is collection, then catalog, then bookmarks. A fragment created with
                // only catalog and bookmarks items starts on CATALOG, and one with no items
                // selects null.
                selectTab(when {
                    collectionItem != null -> CatalogTab.COLLECTION
                    catalogItem != null -> CatalogTab.CATALOG
                    bookmarksItem != null -> CatalogTab.BOOKMARKS
                    else -> null
                })
            }
        }
    }


    /**
     * Méthode qui crée la vue, et définit le onClick des boutons
     *
     * @param inflater : l'inflateur de la vue
     * @param container : le parent de la vue
     * @param savedInstanceState : l'état sauvegardé
     * @return la vue à afficher sur cette fragment.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val result = inflater.inflate(R.layout.fragment_multi_catalog, container, false)
        bindViewContent(result, savedInstanceState)
        // The order matters: width first, then listeners, then each available tab is replayed as
        // added so its button shows. Next the current tab is built without animation, and finally
        // the initial tab is selected.
        val block: (MultiCatalogViewHolder, MultiCatalogControllerImpl) -> Unit = { holder: MultiCatalogViewHolder, controller: MultiCatalogControllerImpl ->
            result.layoutParams.width =
                if (controller.isFullWidth) ViewGroup.LayoutParams.MATCH_PARENT else holder.resources.getDimensionPixelOffset(R.dimen.visualization_catalog_width)

            holder.buttons.forEach { entry -> entry.value.setOnClickListener(TabButtonClickListener(this, entry.key)) }
            holder.closeButton.setOnClickListener { close() }
            controller.availableTabs.forEach { availableTabsChange(it) }
            showCurrentTab(false)
            controller.selectTab(controller.initialTab)
        }
        withViews(ControllerBlockRunner(this, block))
        return result
    }


    override fun onDetach() {
        controller?.apply {
            // Removed through listeners.items, whereas onAttach adds through listeners directly.
            listeners.items.remove(this@MultiCatalogFragment)
        }
        // Dropped so that no stale controller is reached after detach.
        controller = null

        super.onDetach()
    }

    override fun createViewInternal(root: View): MultiCatalogViewHolder = MultiCatalogViewHolder(root)

    /** Closes the multi-catalogue: it leaves the screen that shows it. */
    fun close() {
        // commit schedules the removal instead of running it at once.
        parentFragmentManager.beginTransaction().remove(this).commit()
    }

    /** Back walks up the catalogue of the tab shown; false at its first screen. */
    override fun onBackPressed() = (childFragmentManager.findFragmentById(R.id.fragment_multi_catalog_container) as? BaseFragment<*>)?.onBackPressed() == true

    companion object {

        /**
         * Crée une nouvelle instance de [MultiCatalogFragment].
         *
         * @param targetController : le type de visualisation
         * @return la fragment nouvellement créé.
         */
        fun newInstance(
            targetController: CatalogVisualization,
            catalogItem: CatalogItem? = null,
            collectionItem: CatalogItem? = null,
            bookmarksItem: CatalogItem? = null
        ): MultiCatalogFragment {
            val fragment = MultiCatalogFragment()
            val bundle = Bundle()
            // A drawer target gives drawer display mode; every other target is shown normally.
            val mode = if (targetController.isInDrawer) BaseFragment.DisplayMode.DRAWER else BaseFragment.DisplayMode.NORMAL
            BaseFragment.fillArguments(bundle, mode, targetController)
            // Only non-null items are written, so absent keys read back as null in onAttach and
            // drive the starting-tab choice.
            if (catalogItem != null) {
                bundle.putSerializable("CATALOG_ITEM_KEY", catalogItem)
            }
            if (collectionItem != null) {
                bundle.putSerializable("COLLECTION_ITEM_KEY", collectionItem)
            }
            if (bookmarksItem != null) {
                bundle.putSerializable("BOOKMARKS_ITEM_KEY", bookmarksItem)
            }
            fragment.arguments = bundle
            return fragment
        }


    }

    override fun titleChanged(title: String?, closeButton: Boolean) {
        // Title updates need only the holder, so unlike the other callbacks they carry no
        // controller.
        withViews(TitleChangedAction(closeButton, title))
    }

    override fun availableTabsChange(added: CatalogTab?, removed: CatalogTab?) {
        // Each add/remove event is applied to the views separately, through the controller-aware
        // runner.
        withViews(ControllerBlockRunner(this, TabsChangedAction(added, removed)))
    }

}
