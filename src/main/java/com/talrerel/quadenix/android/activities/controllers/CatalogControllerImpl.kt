package com.talrerel.quadenix.android.activities.controllers

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.analytics.AppHolder
import app.controllers.catalog.FragmentManagerHost
import app.glide.request.AnimationDirection
import app.glide.request.AnimationType
import app.glide.request.ExternalBrowser
import app.glide.request.FurnitureActions
import app.navigation.BaseNavigation
import com.google.common.base.Optional
import com.talrerel.quadenix.android.activities.fragments.BaseFragment
import com.talrerel.quadenix.android.activities.fragments.catalog.CatalogCategoryChildFragment
import com.talrerel.quadenix.android.activities.fragments.catalog.CatalogParametricDimensionsFragment
import com.talrerel.quadenix.android.activities.fragments.catalog.CatalogParametricItemCountFragment
import com.talrerel.quadenix.android.activities.fragments.catalog.CatalogParametricItemCountOptissimeFragment
import com.talrerel.quadenix.android.activities.fragments.datasheet.DatasheetFragment
import cart.controller.CartControllerImpl
import com.talrerel.quadenix.android.activities.BaseActivity
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase.CatalogVisualization
import com.talrerel.quadenix.android.interfaces.controllers.NavigationButtonsListener
import com.talrerel.quadenix.android.interfaces.controllers.NavigationListener
import com.talrerel.quadenix.android.interfaces.controllers.catalog.CatalogButtonListener
import com.talrerel.quadenix.android.interfaces.controllers.catalog.CatalogController
import com.talrerel.quadenix.android.interfaces.controllers.catalog.CatalogController.Screen
import com.talrerel.quadenix.android.interfaces.controllers.catalog.CatalogControllerParametric.ParametricData
import com.talrerel.quadenix.android.interfaces.controllers.catalog.CatalogTitleListener
import com.talrerel.quadenix.android.interfaces.controllers.datasheet.DatasheetController
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.runtimeObjects.navigation.catalog.CatalogItem
import com.talrerel.quadenix.core.controller.application.ControllerApp
import com.talrerel.quadenix.core.controller.controllers.BaseControllerImpl
import com.talrerel.quadenix.core.controller.utils.ConfiguratorNavigation
import com.talrerel.quadenix.core.controller.utils.SubscriptionHelper
import com.talrerel.quadenix.core.datalayer.DataLayer
import com.talrerel.quadenix.core.model.enums.furniture.ParametricType
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.runtime.ParametricInformation
import com.talrerel.quadenix.core.model.objects.runtime.search.generic.furnitures.FurnitureSearch
import com.talrerel.quadenix.core.model.objects.server.Furniture
import com.talrerel.quadenix.core.model.objects.server.ServerCapture
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import quadenix.core.controller.states.ProjectState
import java.io.Serializable
import java.util.EnumSet

/**
 * The controller of a catalogue screen. It keeps the catalogue's navigation (the stack of items
 * shown in the catalogue fragment's container), its bottom bar's states, its search and the
 * parametric values, and opens what the items ask for. The catalogue's fragments register to it
 * while attached and are told what is shown.
 */
class CatalogControllerImpl(val visualization: CatalogVisualization) :
    BaseControllerImpl(visualization), CatalogController, ParametricCatalogController, FragmentManagerHost,
    NavigationListener<CatalogItem> {

    /** The navigation of the catalogue, its bottom bar and its search. */
    inner class CatalogNavigation {
        var baseNavigation: BaseNavigation<CatalogItem>? = null
            internal set

        /** Whether the catalogue takes the whole width beside the configurator's view. */
        var isFullWidth = false

        val buttonStates = ButtonStates()

        private var search: FurnitureSearch? = null

        /** The search being edited in the search panel. */
        fun search(): FurnitureSearch? {
            if (search == null) search = FurnitureSearch()
            return search
        }
    }

    /** Which bottom buttons show, and which are enabled. */
    class ButtonStates {
        private val displayed = EnumSet.noneOf(Screen::class.java)
        private val disabled = EnumSet.noneOf(Screen::class.java)

        fun isDisplayed(screen: Screen) = screen in displayed

        fun isEnabled(screen: Screen) = screen !in disabled

        internal fun set(screen: Screen, shown: Boolean) {
            if (shown) displayed.add(screen) else displayed.remove(screen)
        }

        internal fun enable(screen: Screen, enabled: Boolean) {
            if (enabled) disabled.remove(screen) else disabled.add(screen)
        }
    }

    /**
     * The state of the catalogue: the search its results show, whether it is closed, and its
     * output, final once an end action ran on it.
     */
    class CatalogState : Serializable {
        var isFullscreen = false
        internal var search: FurnitureSearch? = null
        internal var finished = false
        private val output = Output()

        fun search() = search

        fun isFinished() = finished

        /** The output can change while the catalogue is open. */
        val canOutputChange: Boolean
            get() = !finished

        fun output() = output

        class Output : Serializable {
            internal var final = false

            fun isFinal() = final
        }
    }

    private val listeners = ArrayList<Any>()
    private val navigation = CatalogNavigation()
    val state = CatalogState()
    private val subscriptions = SubscriptionHelper()
    private var fragmentManager: FragmentManager? = null
    private var host: Any? = null
    private var pending: CatalogItem? = null
    private var savedHierarchy: List<CatalogItem>? = null
    /** The navigations of the catalogue fragments another one shows over, for when they show again. */
    private val covered = HashMap<Any, List<CatalogItem>>()
    private var containerId = 0
    // in the configurator, the datasheet leaves out its 3D button: the grid's puts the furniture in the project
    private val datasheet = DatasheetControllerImpl(
        if (displayMode() == CatalogController.Mode.VISUALIZATION) CatalogVisualization.DATASHEET_IN_VISUALIZATION else visualization
    )
    private val searchListener: (FurnitureSearch) -> Unit = { onSearchSaved(it) }

    override val parametricState = ParametricCatalogController.ParametricState(this)

    val parametricController: ParametricCatalogController
        get() = this

    /** True once a catalogue fragment has attached this controller. */
    var isStarted = false
        private set

    fun catalogNavigation() = navigation

    /** The datasheet of the furniture the catalogue opens. */
    fun datasheetController(): DatasheetController = datasheet

    fun catalogState() = state

    /** Where the catalogue shows, from its key. */
    fun displayMode(): CatalogController.Mode = when {
        visualization == CatalogVisualization.HOME -> CatalogController.Mode.HOME
        visualization.isInDrawer -> CatalogController.Mode.DRAWER
        visualization == CatalogVisualization.VISUALIZATION || visualization.name.endsWith("_IN_VISUALIZATION") ->
            CatalogController.Mode.VISUALIZATION
        else -> CatalogController.Mode.FULLSCREEN
    }

    override fun mode() = displayMode()

    fun layout() =
        if (displayMode() == CatalogController.Mode.VISUALIZATION) CatalogController.Layout.VISUALIZATION else CatalogController.Layout.FULLSCREEN

    /** The catalogue's fragments set the toolbar's navigation icon only in the whole screen. */
    fun hasBackButton() = displayMode() == CatalogController.Mode.FULLSCREEN

    /** The parametric values, once the navigation went through a parametric step. */
    fun parametricInformation(): Optional<ParametricData> =
        if (navigation.baseNavigation?.hierarchy?.any { it.type.name.startsWith("PARAMETRIC_") } == true) {
            Optional.of(parametricData)
        } else {
            Optional.absent()
        }

    /** The parametric values, with their range, for the furniture chosen after the parametric steps. */
    fun searchInformation(): Optional<ParametricInformation> =
        parametricInformation().transform { ParametricInformation(it!!.parametricType ?: ParametricType.OPTIMUM_CLASSIC, it) }

    /**
     * The item the next catalogue fragment shows, unless it reloads the navigation. A category
     * with a niche configuration starts with its parametric steps.
     */
    fun load(item: CatalogItem) {
        pending = if (item.type == CatalogItem.Type.DIRECT_CHILDREN && item.parametricConfiguration != null) {
            CatalogItem(
                if (item.parametricConfiguration!!.type == ParametricType.OPTIMUM_OPTISSIME) CatalogItem.Type.PARAMETRIC_DIMENSIONS_OPTISSIME else CatalogItem.Type.PARAMETRIC_DIMENSIONS,
                item.category, item.catalog, item.kind, endAction = CatalogItem.EndAction.DISPLAY_CATEGORY
            )
        } else {
            item
        }
        state.finished = false
        state.output().final = false
        savedHierarchy = null
    }

    override fun register(listener: Any) {
        if (listener !in listeners) listeners.add(listener)
    }

    override fun unregister(listener: Any) {
        listeners.remove(listener)
        covered.remove(listener)
        if (listener === host) {
            host = null
            fragmentManager = null
            isStarted = false
            AppHolder.appComponent.configurator().removeSearchListener(searchListener)
        }
    }

    /**
     * A catalogue fragment gives its container: the saved navigation (restored, or the fragment's
     * own before another catalogue showed over it) is shown again, or when the fragment asks for
     * it, else the item loaded last.
     */
    override fun attach(containerId: Int, placement: BaseFragment.DisplayMode, manager: FragmentManager) {
        setMode(placement)
        fragmentManager = manager
        this.containerId = containerId
        val previous = host
        host = listeners.lastOrNull { it is CatalogButtonListener }
        if (previous != null && previous !== host) covered[previous] = navigation.baseNavigation?.hierarchy?.toList().orEmpty()
        covered.remove(host)?.let {
            navigation.baseNavigation = null
            savedHierarchy = it
        }
        // The saved stack is the navigation at once, for the results of its restored fragments; show() displays it
        if (navigation.baseNavigation == null && !savedHierarchy.isNullOrEmpty()) newNavigation(containerId).hierarchy.addAll(savedHierarchy!!)
        attached = true
        isStarted = true
        AppHolder.appComponent.configurator().addSearchListener(searchListener)
        val reload = savedHierarchy != null || (host as? CatalogButtonListener)?.reloadOldState() == true
        val attaching = host
        // Once the fragment that attaches has its views, which it creates after this call.
        Handler(Looper.getMainLooper()).post {
            if (host === attaching) show(containerId, reload)
        }
    }

    private fun show(containerId: Int, reload: Boolean) {
        val hierarchy = navigation.baseNavigation?.hierarchy?.toList() ?: savedHierarchy
        val current = navigation.baseNavigation ?: savedHierarchy?.let { newNavigation(containerId) }
        savedHierarchy = null
        if (reload && !hierarchy.isNullOrEmpty()) {
            navigation.baseNavigation = current
            current!!.displayItems(hierarchy, AnimationType.INSTANT, true)
        } else {
            navigation.baseNavigation?.finish()
            val navigation = newNavigation(containerId)
            (pending ?: hierarchy?.firstOrNull())?.let { navigation.displayItemWithReset(it) }
        }
        (host as? CatalogButtonListener)?.reloadSearch()
    }

    private fun newNavigation(containerId: Int) = object : BaseNavigation<CatalogItem>(containerId, this, this, visualization) {
        override fun getTag(item: CatalogItem?) = item?.let {
            listOf(it.type, it.catalog?.id(), it.category?.id(), it.collection?.id(), it.configuration()?.furniture()?.id()).joinToString("_")
        } ?: ""

        override fun generateFragment(item: CatalogItem?): Fragment = when (item?.type) {
            CatalogItem.Type.PARAMETRIC_DIMENSIONS, CatalogItem.Type.PARAMETRIC_DIMENSIONS_OPTISSIME ->
                CatalogParametricDimensionsFragment.newInstance(item, visualization)
            CatalogItem.Type.PARAMETRIC_ITEM_COUNT -> CatalogParametricItemCountFragment.newInstance(item, visualization)
            CatalogItem.Type.PARAMETRIC_ITEM_COUNT_OPTISSIME -> CatalogParametricItemCountOptissimeFragment.newInstance(item, visualization)
            CatalogItem.Type.DATASHEET -> DatasheetFragment.newInstance(item, visualization)
            CatalogItem.Type.CONTACT_FORM, null -> throw IllegalArgumentException("Unsupported catalog item : ${item?.type}")
            else -> CatalogCategoryChildFragment.newInstance(item, visualization)
        }
    }.also { navigation.baseNavigation = it }

    override fun fragmentManager() = fragmentManager

    /** A screen shows over the navigation: the search panel disables the search button. */
    override fun display(screen: Screen, animate: Boolean) {
        navigation.buttonStates.enable(screen, false)
        notifyButtons()
    }

    override fun remove(screen: Screen) {
        navigation.buttonStates.enable(screen, true)
        notifyButtons()
    }

    /** The datasheet shown takes the back press first (to close its album), then back walks up the navigation; false at its root. */
    fun onBackPressed(): Boolean =
        (fragmentManager?.findFragmentById(containerId) as? DatasheetFragment)?.onBackPressed() == true ||
            navigation.baseNavigation?.back() ?: false

    /** The listeners are told again of the item shown, after it changed in place. */
    fun refreshNavigation() {
        navigation.baseNavigation?.current?.let { onNavigationChanged(it, null) }
    }

    /** Shows all the furniture under the current item. */
    fun showAllChildren() {
        val current = navigation.baseNavigation?.current ?: return
        navigation.baseNavigation?.displayItems(CatalogItem.childrenOf(current, CatalogItem.ChildrenType.ALL_CHILDREN))
    }

    /** Shows the help under the key in the catalogue fragment. */
    fun displayHelp(key: String) {
        listeners.filterIsInstance<BaseFragment<*>>().firstOrNull { it.openHelp(key) }
    }

    /** The registered fragments reload what the refreshables concern. */
    fun refresh(vararg refreshables: ControllerApp.Refreshable) {
        listeners.filterIsInstance<BaseFragment<*>>().forEach { it.refreshContent(*refreshables) }
    }

    fun openFurniture(furniture: Furniture, position: Int) {
        val current = navigation.baseNavigation?.current ?: return
        navigation.baseNavigation?.displayItem(
            CatalogItem(
                CatalogItem.Type.DATASHEET, current.category, current.catalog, current.kind, current.collection,
                Configuration(furniture, current.catalog, false, true, true)
            )
        )
    }

    /** A long tap bookmarks the furniture, or takes its bookmark away. */
    override fun longClickFurniture(furniture: Furniture, position: Int) {
        FurnitureActions.toggleBookmark(furniture, subscriptions, { context().controllers.invalidate(ControllerApp.Refreshable.BOOKMARKS) },
            { context().showError(it.message) })
    }

    fun visualizeFurniture(furniture: Furniture, clean: Boolean) {
        ConfiguratorNavigation.loadProject(
            subscriptions, furniture.id(), Optional.absent(),
            when {
                clean -> ProjectState.LoadMode.CLEAN_LOAD_CONFIG
                // the furniture chosen to replace a configuration takes its place
                visualization == CatalogVisualization.CATALOG_REPLACEMENT_IN_VISUALIZATION -> ProjectState.LoadMode.REPLACE_CONFIGURATIONS_WITH_TRANSFORMATIONS
                else -> ProjectState.LoadMode.ADD_CONFIGURATIONS
            },
            Consumer { context().showError(it.message) }
        )
    }

    fun visualizeCapture(capture: ServerCapture) {
        ConfiguratorNavigation.openCapture(capture.id())
    }

    /** The end action of the parametric steps: the configuration in 3D. */
    fun visualize(configuration: Configuration, clean: Boolean) {
        state.output().final = true
        visualizeFurniture(configuration.furniture(), clean)
    }

    /** The end action of the parametric steps and the datasheet's cart action: the furniture into the cart, then the cart shows. */
    fun addToCart(furniture: Furniture, clean: Boolean) {
        state.output().final = true
        (context().controllers.get(CatalogVisualization.CART_IN_ACTIVITY) as CartControllerImpl)
            .addFurnitureToCart(subscriptions, furniture.id(), searchInformation(), Action { context().onDrawerItemSelected(BaseActivity.DrawerItem.CART) })
    }

    fun openFurnitureWebPage(furniture: Furniture) {
        furniture.url().orNull()?.let { ExternalBrowser.open(context(), it) }
    }

    /** A saved search shows its results, or refreshes them. */
    private fun onSearchSaved(search: FurnitureSearch) {
        state.search = search
        val current = navigation.baseNavigation?.current ?: return
        if (current.type == CatalogItem.Type.SEARCH_RESULTS) {
            refresh(ControllerApp.Refreshable.CATEGORY_CHILDREN)
        } else {
            navigation.baseNavigation?.displayItem(CatalogItem.withType(current, CatalogItem.Type.SEARCH_RESULTS))
        }
    }

    override fun onNavigationChanged(item: CatalogItem, direction: AnimationDirection?) {
        val states = navigation.buttonStates
        states.set(Screen.BACK, navigation.baseNavigation?.parent != null || displayMode() != CatalogController.Mode.FULLSCREEN)
        states.set(Screen.SEARCH, item.type in SEARCHABLE)
        states.set(
            Screen.SEE_ALL, item.type == CatalogItem.Type.DIRECT_CHILDREN && item.catalog != null &&
                DataLayer.categories().allSubcategories(Optional.fromNullable(item.category), item.catalog).blockingFirst(null) != null
        )
        for (listener in listeners.toList()) {
            @Suppress("UNCHECKED_CAST")
            (listener as? NavigationListener<CatalogItem>)?.onNavigationChanged(item, direction)
        }
        notifyButtons()
        listeners.filterIsInstance<CatalogTitleListener>().forEach { it.onTitleChanged(true) }
    }

    private fun notifyButtons() {
        val current = navigation.baseNavigation?.current ?: return
        @Suppress("UNCHECKED_CAST")
        listeners.toList().forEach { (it as? NavigationButtonsListener<CatalogItem>)?.updateButtons(current) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(bindingKey("HIERARCHY"), ArrayList(navigation.baseNavigation?.hierarchy ?: savedHierarchy ?: emptyList()))
        outState.putSerializable(bindingKey("PENDING"), pending)
        outState.putSerializable(bindingKey("SEARCH"), state.search)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onRetrieveInstanceState(savedState: Bundle?) {
        super.onRetrieveInstanceState(savedState)
        savedState ?: return
        savedHierarchy = savedState.getSerializable(bindingKey("HIERARCHY")) as? ArrayList<CatalogItem>
        pending = savedState.getSerializable(bindingKey("PENDING")) as? CatalogItem
        state.search = savedState.getSerializable(bindingKey("SEARCH")) as? FurnitureSearch
    }

    companion object {
        private val SEARCHABLE = setOf(
            CatalogItem.Type.DIRECT_CHILDREN, CatalogItem.Type.ALL_CHILDREN, CatalogItem.Type.COLLECTION,
            CatalogItem.Type.SEARCH_RESULTS
        )
    }
}
