/*
 * Abstract fragment base for a chooser screen that lists sections of items in a recycler, with a
 * loading view and an empty message. It registers itself with the configurator controller and with
 * a chooser controller looked up by key on attach, and unregisters on detach. View creation
 * inflates and binds the layout, sets recycler sizing, loading background and side margins, then
 * hands off to the subclass. A content refresh collects the sections and categories for the
 * navigation item's configuration, asks the controller to load their items, and runs the
 * subclass's prepared builder, delayed while an animation plays.
 */
package com.talrerel.quadenix.android.activities.fragments.visualization.choosers.navigation.content

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talrerel.quadenix.android.activities.ScreenPart
import com.talrerel.quadenix.android.activities.fragments.BaseFragment
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase as BaseController
import com.talrerel.quadenix.android.interfaces.controllers.ChooserController
import com.talrerel.quadenix.android.interfaces.controllers.ChooserItemsListener
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.runtimeObjects.navigation.choosers.ChooserNavigationItem
import com.talrerel.quadenix.android.util.ColorHelper
import com.talrerel.quadenix.android.util.recycler.AbstractAdapter
import com.talrerel.quadenix.android.util.views.FragmentViewContent
import com.talrerel.quadenix.android.util.views.LoadingViewUtils.LoadingView
import app.analytics.ConfiguratorSettings
import com.talrerel.quadenix.core.controller.application.ControllerApp.Refreshable
import cart.toolbox.callbacks.ConfiguratorController
import app.controller.configurator.ConfiguratorHelper.ChooserCategoryData
import app.controller.configurator.ConfiguratorHelper.ChooserSectionData
import com.talrerel.quadenix.core.controller.listeners.ConfiguratorConfigurationListener
import com.talrerel.quadenix.core.controller.states.ConfiguratorState.ItemLoadingProgress
import com.talrerel.quadenix.core.model.interfaces.Modifiable as Optionable
import com.talrerel.quadenix.core.model.objects.runtime.PartChooserItem
import com.talrerel.quadenix.core.model.objects.server.Accessory
import java.util.ArrayList
import java.util.LinkedHashMap

/**
 * Subclasses supply the adapter, the empty message and the item building; the constructor key
 * picks which chooser controller this fragment listens to.
 */
abstract class ChooserBase(
    private val controllerInstanceKey: BaseController.ControllerInstanceKey
) : BaseFragment<ChooserBase.BaseView>(), AbstractAdapter.AdapterDataListener, ChooserItemsListener,
    ConfiguratorConfigurationListener {

    /**
     * Set only between onAttach and onDetach, so every use goes through a null check and does
     * nothing while detached.
     */
    protected var chooserController: ChooserController? = null

    /**
     * Whether to call [refreshContent].
     */
    internal open val manageContent: Boolean = true

    /**
     * Read lazily from the arguments, so the fragment must have been created with a bundle filled
     * by putNavigationItem under the same key, or the first access throws.
     */
    protected val navigationItem: ChooserNavigationItem by lazy {
        arguments!!.getSerializable("CHOOSER_NAVIGATION_ITEM_KEY") as ChooserNavigationItem
    }

    private val loadingMessage: String by lazy {
        getString(R.string.loading)
    }

    /**
     * True only when the subclass offers a footer and choosers are not configured to be centred.
     */
    protected val usesFooter: Boolean by lazy {
        isFooterAvailable() && !resources.getBoolean(R.bool.center_part_choosers)
    }

    protected val footerSize: Int by lazy {
        resources.getDimensionPixelOffset(R.dimen.navigation_back_button_size)
    }

    protected abstract val emptyMessage: String

    override fun onAttach(context: Context) {
        super.onAttach(context)
        (ConfiguratorSettings.controller() as ConfiguratorController).addListener(this)
        // The chooser controller is registered after the configurator listener, and onDetach
        // removes both before clearing the reference.
        val controller = controllers().get(controllerInstanceKey) as ChooserController
        controller.addListener(this)
        chooserController = controller
    }

    override fun onDetach() {
        (ConfiguratorSettings.controller() as ConfiguratorController).removeListener(this)
        chooserController?.removeListener(this)
        chooserController = null
        super.onDetach()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val furniturePartView = inflater.inflate(R.layout.fragment_part_chooser_content, container, false)
        bindViewContent(furniturePartView, savedInstanceState)
        withViews {
            emptyView.text = emptyMessage
            // Centred choosers wrap the recycler to its content width, so its size changes with
            // the content and fixed size is turned off.
            if (resources.getBoolean(R.bool.center_part_choosers)) {
                dataRecycler.setHasFixedSize(false)
                (dataRecycler.layoutParams as FrameLayout.LayoutParams).width =
                    FrameLayout.LayoutParams.WRAP_CONTENT
            } else {
                dataRecycler.setHasFixedSize(true)
            }
            // The loading view keeps its layout background unless the controller provides a
            // colour.
            chooserController?.loadingBackgroundColor?.let { backgroundColor ->
                val view = loadingView.view
                view.setBackgroundColor(ColorHelper.getColor(view.context, backgroundColor))
            }

            // Both side margins get the same value; the default of 0 lets the cards take the full
            // width.
            val margin: Int = contentSideMargins()
            (marginContainer.layoutParams as ViewGroup.MarginLayoutParams).leftMargin = margin
            (marginContainer.layoutParams as ViewGroup.MarginLayoutParams).rightMargin = margin
        }
        // Runs after all base views are bound, so subclasses can use them.
        onCreateViewInternal()
        // A selection refresh requested while no view existed is applied now that the views are
        // bound.
        chooserController?.appState?.takeIf {
            it.selectionRefreshPending
        }?.apply {
            refreshPartSelection()
        }
        return furniturePartView
    }

    override fun refreshPartSelection() = withViews {
        chooserController
            ?.takeIf {
                // The loading view is only updated for search-result content or while the app
                // state is animating.
                navigationItem.contentType.displaysSearchResults() || it.appState.isAnimating()
            }
            ?.apply {
                val adapter: AbstractAdapter<*>? = adapter()
                // With no adapter there is nothing to wait for, so the loading view is hidden just
                // as when loading is done; otherwise it shows only while the adapter is empty.
                if (isLoaded() || adapter == null) {
                    loadingView.hide()
                } else {
                    loadingView.showIfEmpty(adapter)
                }
            }
    }

    override fun refreshContent() {
        withViews {
            // Skipped when the fragment has no activity or a subclass opts out through
            // manageContent.
            if (activity == null || !manageContent) {
                return@withViews
            }
            val chooserController: ChooserController = chooserController ?: return@withViews
            val accessoriesToLoad: MutableList<Optionable> = ArrayList()
            val itemCount: Int? = navigationItem.itemCount
            // A negative item count leaves the chooser without any section to display.
            val withoutItems = itemCount != null && itemCount < 0
            // A null restriction means every section is kept. For example an item count of -1
            // gives no restriction but also adds no section, so both lists stay empty.
            val sectionToRestrict: ChooserSectionData? =
                if (withoutItems) {
                    null
                } else navigationItem.restrictedSection(
                    chooserController.appState
                )
            val configurationId: Long = navigationItem.configurationId()
            val sectionsToDisplay: MutableList<ChooserSectionData> =
                ArrayList<ChooserSectionData>().apply {
                    // The search-results flag is passed on so the controller returns the sections
                    // for that mode.
                    navigationItem.contentType.displaysSearchResults().also {
                        val sections = chooserController.sections(configurationId, it)
                        if (!withoutItems) {
                            sections.forEach { section ->
                                if (sectionToRestrict == null || section == sectionToRestrict) {
                                    add(section)
                                    section.items.forEach { item ->
                                        val asOptionable = item.asOptionable()
                                        // Only items that convert to an optionable are collected
                                        // for loading.
                                        if (asOptionable.isPresent) {
                                            accessoriesToLoad.add(asOptionable.get())
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            // Called even when the list is empty, as happens without items.
            chooserController.loadTargets(configurationId, accessoriesToLoad)
            // A linked map keeps the display order of the sections; a section with no category for
            // this configuration gets no entry.
            val categoryToDisplayBySectionToLoad: MutableMap<ChooserSectionData, ChooserCategoryData> =
                LinkedHashMap<ChooserSectionData, ChooserCategoryData>().apply {
                    sectionsToDisplay.forEach { section ->
                        if (sectionToRestrict == null || sectionToRestrict == section) {
                            section.categories
                                .categoryFor(configurationId)
                                ?.let { category ->
                                    put(section, category)
                                }
                        }
                    }
                }
            // prepareItems does its work now and returns a builder that is only run later, inside
            // the delayed block.
            val buildSections: () -> Unit = prepareItems(
                sectionsToDisplay,
                categoryToDisplayBySectionToLoad
            )
            // While animating, building waits for the platform's medium animation time so it does
            // not run during the transition; otherwise the delay is 0.
            val updateContentDelay: Int =
                if (chooserController.appState.isAnimating()) resources.getInteger(
                    android.R.integer.config_mediumAnimTime
                ) else 0
            // The controller is marked loaded just before the sections are built.
            runDelayed(updateContentDelay) {
                chooserController.setLoaded(true)
                buildSections()
            }
            // The animating flag is cleared right after the build is scheduled, so the delay
            // depends only on the state at the time of this call.
            chooserController.appState.setAnimating(false)
        }
    }

    override fun refreshContent(vararg refreshables: Refreshable) {
        super.refreshContent(*refreshables)
        // Only refreshables that concern the chooser part trigger this, and nothing happens while
        // the app state is paused.
        if (ScreenPart.needsRefresh(ScreenPart.CHOOSERS, force = false, refreshables = *refreshables)) {
            chooserController
                ?.appState
                ?.apply {
                    if (!isPaused()) {
                        // The loading view is updated before the content is rebuilt.
                        refreshPartSelection()
                        refreshContent()
                    }
                }
        }
    }

    override fun onItemLoadingStateChanged(newProgress: ItemLoadingProgress) {
    }

    /**
     * Clearing the adapter's data also drops the items held by the controller.
     */
    override fun onDataCleared() {
        chooserController?.resetItems()
    }

    override fun onDataReady() {}

    override fun onItemsReady(items: List<PartChooserItem>) {}

    override fun startLoading() {}

    /**
     * Both the loading state and the pending request flag are cleared, so a later request can
     * start loading again.
     */
    override fun stopLoading() {
        chooserController?.apply {
            setLoading(false)
            loadingRequested = false
        }
    }

    override fun displayShadesForAccessory(accessory: Accessory) {}
    override fun onAccessoryRemoved(configurationInstanceId: Long, accessory: Accessory) {}
    override fun updateShadesForAccessory(accessory: Accessory) {}

    /**
     * The bound view gets the lazily resolved loading text to show in its loading layout.
     */
    override fun createViewInternal(root: View): BaseView {
        return BaseView(root, loadingMessage)
    }

    protected abstract fun adapter(): AbstractAdapter<*>?

    protected abstract fun onCreateViewInternal()

    /**
     * Receives the sections to show and, for those that have one, the category to load; the
     * returned function fills the adapter and is run after the optional delay.
     */
    protected abstract fun prepareItems(
        sections: List<ChooserSectionData>,
        categories: Map<ChooserSectionData, ChooserCategoryData>
    ): () -> Unit

    /**
     * Side margins to have the cards not take the whole width.
     */
    protected open fun contentSideMargins(): Int = 0

    /**
     * The lateinit views are only valid after bindViews has run from bindViewContent in
     * onCreateView.
     */
    class BaseView(
        root: View,
        val loadingMessage: String
    ) : FragmentViewContent(root) {
        lateinit var dataRecycler: RecyclerView
        lateinit var emptyView: TextView
        lateinit var loadingView: LoadingView

        lateinit var marginContainer: View

        var contentContainer: View? = null

        override fun bindViews(savedInstanceState: Bundle?) {
            dataRecycler = findView(R.id.fragment_part_chooser_recycler) as RecyclerView
            emptyView = findView(R.id.fragment_part_chooser_empty) as TextView
            // The loading layout's text view is given the localized loading message once, when the
            // views are bound.
            loadingView = LoadingView(findView(R.id.item_loading_layout)).apply {
                (view.findViewById<View>(R.id.item_loading_text) as TextView).text = loadingMessage
            }
            marginContainer = findView(R.id.fragment_part_chooser_content_container)
        }
    }

    companion object {
        /**
         * Writes the navigation item under the key that the lazy navigationItem property reads
         * back from the arguments.
         */
        fun putNavigationItem(bundle: Bundle, navigationItem: ChooserNavigationItem) {
            bundle.putSerializable(
                "CHOOSER_NAVIGATION_ITEM_KEY",
                navigationItem
            )
        }
    }
}
