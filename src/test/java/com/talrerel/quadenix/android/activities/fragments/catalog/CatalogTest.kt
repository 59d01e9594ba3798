/*
 * Robolectric tests that drive the catalogue screens of MainActivity against the sample catalogue
 * served by Catalogue. Each test first calls open(), which starts the activity on a drawer item
 * and drains the main looper with idle(). It then reaches a screen through openCategory, a drawer
 * or button click, or navigation.displayItem, and checks titles, button states, hierarchies and
 * grid contents. The getters for activity, controller, navigation and catalog look their target up
 * again on every access, so they follow the new activity after main.recreate(). grid() and the
 * other readers force a measure and layout pass, because a RecyclerView has no child views until
 * it is laid out.
 */
package com.talrerel.quadenix.android.activities.fragments.catalog

import android.content.Intent
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.database.DatabaseProvider
import app.preferences.AppPreferences
import app.wrap.AppContext
import com.google.android.material.textfield.TextInputLayout
import com.talrerel.quadenix.android.activities.BaseActivity
import com.talrerel.quadenix.android.activities.MainActivity
import com.talrerel.quadenix.android.activities.controllers.CatalogControllerImpl
import com.talrerel.quadenix.android.activities.controllers.MultiCatalogControllerImpl
import com.talrerel.quadenix.android.activities.fragments.datasheet.DatasheetFragment
import com.talrerel.quadenix.android.activities.splashscreen.SplashScreenActivity.SplashscreenDownloadMode
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase.CatalogVisualization
import com.talrerel.quadenix.android.interfaces.controllers.catalog.CatalogController.Screen
import com.talrerel.quadenix.android.interfaces.controllers.catalog.CatalogControllerParametric.ParametricData
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.runtimeObjects.navigation.catalog.CatalogItem
import com.talrerel.quadenix.core.controller.utils.ConfiguratorNavigation
import com.talrerel.quadenix.core.data.manager.DataManager
import com.talrerel.quadenix.core.datalayer.DataLayer
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import sdk.preferences.Preferences
import testsupport.AppTest
import testsupport.Catalogue

/** The catalogue screens of the main activity, on the sample catalogue. */
class CatalogTest : AppTest() {

    /**
     * Assigned only by open(), so every getter below throws if a test touches it before open() has
     * run.
     */
    private lateinit var main: ActivityController<MainActivity>

    /**
     * Always main.get(), so after main.recreate() this is the new activity rather than the one
     * captured at setup.
     */
    private val activity get() = main.get()
    /**
     * The fullscreen controller, cast to CatalogControllerImpl so the tests can reach its
     * navigation and parametricData.
     */
    private val controller get() = activity.controllers.get(CatalogVisualization.FULLSCREEN) as CatalogControllerImpl
    /**
     * The !! makes any test fail at once if the controller has no base navigation yet.
     */
    private val navigation get() = controller.catalogNavigation().baseNavigation!!
    /**
     * Fails with a ClassCastException whenever content_frame holds something other than a
     * CatalogFragment, for example after back leaves the catalogue.
     */
    private val catalog get() = activity.supportFragmentManager.findFragmentById(R.id.content_frame) as CatalogFragment

    /**
     * Advances the paused main looper five times by 400 ms each, 2 s of looper time in all. The
     * short real sleep between rounds lets background threads post their results, which the next
     * round then runs.
     */
    private fun idle() {
        repeat(5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
            Thread.sleep(10)
        }
    }

    /** The main activity on the screen of a drawer item. */
    private fun open(item: BaseActivity.DrawerItem = BaseActivity.DrawerItem.HOME) {
        // The start intent from the sample catalogue with the download marked REQUIRED; it is
        // copied below before the drawer extra is added.
        val start = Catalogue.start(SplashscreenDownloadMode.REQUIRED)
        // The drawer item travels as its enum name, and setup() runs the activity through its
        // whole start-up before the looper is drained.
        main = Robolectric.buildActivity(MainActivity::class.java, Intent(start).putExtra(MainActivity.EXTRA_DRAWER_ITEM, item.name)).setup()
        idle()
    }

    private fun openCategory(id: Long) {
        // blockingGet waits for the item to be built from the database, and idle then lets the
        // catalogue fragment and its grid settle.
        activity.openCatalog(CatalogItem.fromCategory(activity, id).blockingGet())
        idle()
    }

    private fun <T : View> view(id: Int) = activity.requireViewById<T>(id)

    /** The names in the grid shown. */
    private fun grid(shown: CatalogFragment = catalog): List<String> {
        // The grid lives in the child fragment shown in the catalogue's container, not in the
        // catalogue fragment's own view.
        val recycler = shown.childFragmentManager.findFragmentById(R.id.fragment_catalog_container)!!.requireView()
            .requireViewById<RecyclerView>(R.id.fragment_furniture_recycler)
        // A fixed 1080 by 4000 exact size is tall enough to lay out every row of the grids these
        // tests compare in full.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 4000)
        // Only laid-out children are read, so any row below the 4000 px height would be missing
        // from the result.
        return (0 until recycler.childCount).map { recycler.getChildAt(it).requireViewById<TextView>(R.id.item_category_child_name).text.toString() }
    }

    /**
     * Whatever child fragment the catalogue currently shows: the grid, a datasheet or a parametric
     * step.
     */
    private fun shownChild(): Fragment = catalog.childFragmentManager.findFragmentById(R.id.fragment_catalog_container)!!

    @Test
    fun theDrawerOpensTheCatalogueOnTheProductsOfTheDefaultCatalogue() {
        open(BaseActivity.DrawerItem.CATALOG)
        // Opening from the drawer starts on an ALL_CHILDREN item, and its title is "All".
        assertEquals(CatalogItem.Type.ALL_CHILDREN, navigation.current!!.type)
        assertEquals("All", activity.title.toString())
        assertEquals(listOf("Oslo sofa", "Oslo corner sofa", "Bergen armchair", "Bergen reading room", "Bergen rocking chair", "Oslo living room", "Bergen reading corner"), grid())
    }

    @Test
    fun seeAllGoesDownAndBackWalksUpThenLeaves() {
        open()
        openCategory(1)
        assertEquals("Sofas", activity.title.toString())
        assertEquals(listOf("Oslo sofa", "Oslo living room"), grid())
        // At the top of a category there is no back button yet, only "see all".
        val states = controller.catalogNavigation().buttonStates
        assertFalse(states.isDisplayed(Screen.BACK))
        assertTrue(states.isDisplayed(Screen.SEE_ALL))
        // "See all" pushes an ALL_CHILDREN item under the category, so the grid now shows the
        // category's other products.
        view<Button>(R.id.fragment_catalog_all_button).performClick()
        idle()
        assertEquals("All", activity.title.toString())
        assertEquals(listOf("Oslo corner sofa"), grid())
        // The back button is labelled with the title of the level it returns to.
        assertEquals("Sofas", view<Button>(R.id.fragment_catalog_back_button).text)
        view<Button>(R.id.fragment_catalog_back_button).performClick()
        idle()
        assertEquals("Sofas", activity.title.toString())
        // At the first level a system back press leaves the catalogue fragment entirely instead of
        // walking up the hierarchy.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertFalse(activity.supportFragmentManager.findFragmentById(R.id.content_frame) is CatalogFragment)
    }

    @Test
    fun theMultiCatalogueShowsATabPerItemAndTheCatalogueOfTheSelectedOne() {
        open()
        val catalog1 = AppContext.catalogs().byId(1)
        val sofas = CatalogItem.fromCategory(activity, 1L).blockingGet()
        val collection = CatalogItem(CatalogItem.Type.COLLECTION, null, catalog1, collection = DataLayer.collections().byId(1))
        // Three items are given in the order category, collection, bookmarks, while the tabs are
        // read below in the order collection, catalogue, bookmarks.
        val multi = MultiCatalogFragment.newInstance(
            CatalogVisualization.MULTI_CATALOG_IN_VISUALIZATION, sofas, collection, CatalogItem(CatalogItem.Type.BOOKMARKS, null, catalog1)
        )
        activity.supportFragmentManager.beginTransaction().replace(R.id.content_frame, multi).commit()
        idle()
        // The buttons listed in tab order: collection, catalogue, bookmarks.
        val tabs = listOf(R.id.fragment_multi_catalog_collection, R.id.fragment_multi_catalog_catalog, R.id.fragment_multi_catalog_bookmarks).map { view<Button>(it) }
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE), tabs.map { it.visibility })
        // The collection tab starts active, so the first grid shown is the collection's.
        assertEquals(listOf(true, false, false), tabs.map { it.isActivated })
        // The tab bar's weightSum equals the number of visible tabs, here 3.
        assertEquals(3f, view<LinearLayout>(R.id.fragment_multi_catalog_tabs).weightSum)
        // A lambda, because switching tabs replaces the fragment inside the multi container.
        val tab = { multi.childFragmentManager.findFragmentById(R.id.fragment_multi_catalog_container) as CatalogFragment }
        assertEquals(listOf("Oslo sofa", "Oslo corner sofa"), grid(tab()))
        assertEquals("Scandinavian", view<TextView>(R.id.fragment_multi_catalog_title).text.toString())

        tabs[1].performClick()
        idle()
        assertEquals(listOf(false, true, false), tabs.map { it.isActivated })
        // The catalogue tab's fragment targets the CATALOG_IN_VISUALIZATION controller, not the
        // fullscreen one.
        assertEquals(CatalogVisualization.CATALOG_IN_VISUALIZATION, tab().targetController())
        assertEquals(listOf("Oslo sofa", "Oslo living room"), grid(tab()))
        assertEquals("Sofas", view<TextView>(R.id.fragment_multi_catalog_title).text.toString())

        (activity.controllers.get(CatalogVisualization.MULTI_CATALOG_IN_VISUALIZATION) as MultiCatalogControllerImpl).collectionItem = null
        // Clearing the collection item hides its tab and drops the weightSum to 2 with no idle in
        // between, so the setter updates the views itself.
        assertEquals(View.GONE, tabs[0].visibility)
        assertEquals(2f, view<LinearLayout>(R.id.fragment_multi_catalog_tabs).weightSum)
    }

    @Test
    fun eachKindOfItemHasItsTitle() {
        open()
        openCategory(1)
        val catalog1 = AppContext.catalogs().byId(1)
        val wardrobes = CatalogItem.fromCategory(activity, 5L).blockingGet()
        // The item-count item below is given a width first, as the dimensions step would have
        // stored.
        controller.parametricData[ParametricData.BigDecimals.WIDTH] = BigDecimal(1500)
        // Each entry is displayed in turn, in insertion order, followed by idle and a title check.
        mapOf(
            CatalogItem(CatalogItem.Type.DIRECT_CHILDREN, null, catalog1) to "Living room",
            CatalogItem(CatalogItem.Type.DIRECT_CHILDREN, null, catalog1, CatalogItem.Kind.MAIN_CATEGORIES) to "Catalogues",
            CatalogItem(CatalogItem.Type.COLLECTION, null, catalog1, collection = DataLayer.collections().byId(2)) to "Heritage",
            CatalogItem(CatalogItem.Type.BOOKMARKS, null, catalog1) to "Favourites",
            CatalogItem.withType(wardrobes, CatalogItem.Type.PARAMETRIC_DIMENSIONS) to "Dimensions",
            CatalogItem(CatalogItem.Type.PARAMETRIC_ITEM_COUNT, wardrobes.category, wardrobes.catalog, endAction = CatalogItem.EndAction.DISPLAY_CATEGORY) to "Number of doors"
        ).forEach { (item, title) ->
            navigation.displayItem(item)
            idle()
            assertEquals(title, activity.title.toString())
        }
    }

    @Test
    fun theBackgroundIsTheCategoryPhotoElseTheCompanyOneElseTheBundledOne() {
        open()
        // A lambda, because the background fragment is looked up again after each navigation.
        val background = { catalog.childFragmentManager.findFragmentById(R.id.fragment_catalog_background) as CatalogFragmentBackground }
        openCategory(1)
        // The background URL is compared without the test server's base URL.
        assertEquals("photos/category-1.png", background().url()!!.substringAfter(Catalogue.server.url))
        assertTrue(controller.catalogNavigation().buttonStates.isDisplayed(Screen.SEARCH))
        navigation.displayItem(CatalogItem(CatalogItem.Type.ALL_CHILDREN, null, AppContext.catalogs().byId(1)))
        idle()
        assertEquals("photos/company-background.png", background().url()!!.substringAfter(Catalogue.server.url))
        // Deleting the company's document rows removes the second fallback, so the bundled
        // drawable is used.
        DatabaseProvider.database().execSQL("DELETE FROM documents WHERE fileable_type = 'company'")
        navigation.displayItem(CatalogItem(CatalogItem.Type.BOOKMARKS, null, AppContext.catalogs().byId(1)))
        idle()
        assertEquals(R.drawable.catalog_background, background().drawable())
        // searching applies to lists of products only
        assertFalse(controller.catalogNavigation().buttonStates.isDisplayed(Screen.SEARCH))
        // Category 5 opens on its parametric dimensions step, which also has no search.
        openCategory(5)
        assertFalse(controller.catalogNavigation().buttonStates.isDisplayed(Screen.SEARCH))
    }

    /** The input of the search row with this label, in the simple rows first. */
    private fun searchInput(label: String, max: Boolean = false): EditText {
        // Rows from the simple panel come before those of the advanced panel, so when both hold a
        // label, first() returns the simple row.
        val rows = listOf(R.id.search_panel_simple, R.id.search_panel_advanced).map { view<ViewGroup>(it) }
            .flatMap { group -> (0 until group.childCount).map(group::getChildAt) }
        val row = rows.first { it.requireViewById<TextView>(R.id.item_search_field_label).text.toString() == label }
        // The max flag picks the upper bound's field, otherwise the lower one; the !! fails if the
        // layout has no EditText.
        return row.requireViewById<TextInputLayout>(if (max) R.id.item_search_field_max else R.id.item_search_field_min).editText!!
    }

    @Test
    fun theSearchPanelShowsTheResultsOfItsSearchAndResetClearsIt() {
        open(BaseActivity.DrawerItem.CATALOG)
        view<Button>(R.id.fragment_catalog_search_button).performClick()
        idle()
        assertEquals(View.VISIBLE, view<View>(R.id.search_panel).visibility)
        // While the panel is open, the search button is shown but disabled.
        assertFalse(controller.catalogNavigation().buttonStates.isEnabled(Screen.SEARCH))
        // the simple search takes words, the sizes take numbers
        assertEquals(InputType.TYPE_CLASS_TEXT, searchInput("search").inputType)
        assertEquals(InputType.TYPE_CLASS_NUMBER, searchInput("Width").inputType)
        // Searching applies only after "apply", which replaces the current item with a
        // SEARCH_RESULTS item and closes the panel.
        searchInput("search").setText("oslo")
        view<Button>(R.id.search_panel_apply).performClick()
        idle()
        assertEquals(CatalogItem.Type.SEARCH_RESULTS, navigation.current!!.type)
        assertEquals("Search", activity.title.toString())
        assertEquals(listOf("Oslo sofa", "Oslo corner sofa"), grid())
        assertEquals(View.GONE, view<View>(R.id.search_panel).visibility)

        view<Button>(R.id.fragment_catalog_search_button).performClick()
        // Reset is checked without idle, so it clears the inputs at once.
        view<Button>(R.id.search_panel_reset).performClick()
        assertEquals("", searchInput("search").text.toString())
        searchInput("Provider").setText("atelier")
        // The provider text and a 1000 width upper bound are applied together.
        searchInput("Width", max = true).setText("1000")
        view<Button>(R.id.search_panel_apply).performClick()
        idle()
        // the reading room is a room, not a product found by a search
        assertEquals(listOf("Bergen armchair"), grid())
    }

    @Test
    fun theGridsItemsActAsTheirButtonsSay() {
        open()
        openCategory(1)
        // Calls grid() first only for its layout pass, then returns the i-th child view. It is
        // called again each time because rebinding can replace the views.
        val items = { i: Int ->
            grid()
            shownChild().requireView().requireViewById<RecyclerView>(R.id.fragment_furniture_recycler).getChildAt(i)
        }
        // a long tap bookmarks the furniture, and the grid shows it
        items(0).performLongClick()
        idle()
        assertTrue(DataManager.bookmarks().isInBookmarks(101))
        assertTrue(items(0).requireViewById<View>(R.id.item_category_child_bookmark).isActivated)
        items(0).performLongClick()
        idle()
        assertFalse(DataManager.bookmarks().isInBookmarks(101))
        items(0).requireViewById<View>(R.id.item_category_child_web).performClick()
        // The web button starts an ACTION_VIEW activity, which Robolectric records instead of
        // launching.
        val web = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https://www.example.com/products/oslo-sofa", web.dataString)
        items(0).requireViewById<View>(R.id.item_category_child_visualize).performClick()
        // ConfiguratorNavigation.request holds the last request sent to the configurator, read
        // here as a furniture project.
        assertEquals(101L, (ConfiguratorNavigation.request as ConfiguratorNavigation.Request.FurnitureProject).furnitureId)
        items(1).performClick()
        // The second grid entry is a capture rather than a furniture, so tapping it sends a
        // Capture request.
        assertEquals(1L, (ConfiguratorNavigation.request as ConfiguratorNavigation.Request.Capture).captureId)
    }

    @Test
    fun theGridKeepsItsScrollPositionWhenTheActivityIsCreatedAgain() {
        open(BaseActivity.DrawerItem.CATALOG)
        // Lays the grid out only 200 px high, so just a few rows are visible and scrolling moves
        // the first visible position.
        val firstShown = {
            val recycler = shownChild().requireView().requireViewById<RecyclerView>(R.id.fragment_furniture_recycler)
            recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
            recycler.layout(0, 0, 1080, 200)
            recycler
        }
        firstShown().scrollToPosition(6)
        // Calling firstShown() again runs the layout pass that applies the pending scroll.
        val first = (firstShown().layoutManager as GridLayoutManager).findFirstVisibleItemPosition()
        assertTrue(first > 0)
        // recreate() destroys the activity and builds a new one from its saved state, and the
        // getters follow the new instance.
        main.recreate()
        idle()
        assertEquals(first, (firstShown().layoutManager as GridLayoutManager).findFirstVisibleItemPosition())
    }

    @Test
    fun theCatalogueShowsItsGridAgainAfterBackFromTheCartOrTheFavouritesOverIt() {
        open(BaseActivity.DrawerItem.CATALOG)
        for (over in listOf(BaseActivity.DrawerItem.CART, BaseActivity.DrawerItem.BOOKMARKS)) {
            // The drawer's list position is taken from the enum ordinal, so the menu's order must
            // match DrawerItem's.
            view<ListView>(R.id.drawer_menu).performItemClick(null, over.ordinal, 0)
            idle()
            activity.onBackPressedDispatcher.onBackPressed()
            idle()
            // After backing out of the cart or the favourites, all seven products are shown again.
            assertEquals(7, grid().size)
            val list = shownChild().requireView()
            assertEquals(View.GONE, list.requireViewById<View>(R.id.item_loading_layout).visibility)
            // Besides being visible, the grid is back at full alpha.
            assertEquals(listOf(View.VISIBLE, 1f), list.requireViewById<View>(R.id.fragment_furniture_recycler).let { listOf(it.visibility, it.alpha) })
        }
    }

    /** The datasheet of the grid's first furniture, with its album open on the photo. */
    private fun openTheFirstFurnituresAlbum(photo: Int) {
        // Idles first because a caller may have clicked without idling, then lays the grid out so
        // its first child exists.
        idle()
        grid()
        shownChild().requireView().requireViewById<RecyclerView>(R.id.fragment_furniture_recycler).getChildAt(0).performClick()
        idle()
        (shownChild() as DatasheetFragment).openAlbum(photo)
        idle()
    }

    @Test
    fun turningTheScreenKeepsTheCataloguesStackAndTheOpenAlbum() {
        open()
        openCategory(1)
        // No idle here; openTheFirstFurnituresAlbum idles before tapping.
        view<Button>(R.id.fragment_catalog_all_button).performClick()
        openTheFirstFurnituresAlbum(0)
        main.recreate()
        idle()
        // The whole stack, including the datasheet pushed by the tap, survives the recreation.
        assertEquals(listOf(CatalogItem.Type.DIRECT_CHILDREN, CatalogItem.Type.ALL_CHILDREN, CatalogItem.Type.DATASHEET), navigation.hierarchy.map { it.type })
        assertEquals("Oslo corner sofa", activity.title.toString())
        // the album, still open, takes the back press first
        assertTrue((shownChild() as DatasheetFragment).onBackPressed())
    }

    @Test
    fun turningOnTheDrawersDatasheetOverTheHomesCatalogueShowsItAgain() {
        open()
        openCategory(1)
        // Chosen from the drawer while the home screen shows a category.
        view<ListView>(R.id.drawer_menu).performItemClick(null, BaseActivity.DrawerItem.CATALOG.ordinal, 0)
        openTheFirstFurnituresAlbum(1)
        // the furniture is read at once, before the catalogue has shown its navigation again
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        try {
            main.recreate()
            idle()
        } finally {
            RxJavaPlugins.reset()
        }
        // Only two levels remain: the drawer's catalogue root and the datasheet.
        assertEquals(listOf(CatalogItem.Type.ALL_CHILDREN, CatalogItem.Type.DATASHEET), navigation.hierarchy.map { it.type })
        assertEquals("Oslo sofa", activity.title.toString())
        assertEquals(View.VISIBLE, shownChild().requireView().requireViewById<View>(R.id.fragment_description_recycler).visibility)
        assertTrue((shownChild() as DatasheetFragment).onBackPressed())
    }

    @Test
    fun theHelpShowsOncePerFlagAndOnAsk() {
        // Flags the screen's help before the activity starts, so the catalogue shows it on the
        // first category.
        Preferences.instance.setBoolean(RuntimeEnvironment.getApplication(), "CATALOG_SCREEN_FURNITURES_ID", true)
        open()
        openCategory(1)
        // Help overlays are found by their screen key used as a view tag under content_frame.
        val help = { key: String -> view<View>(R.id.content_frame).findViewWithTag<View>(key) }
        assertEquals(activity.getString(R.string.sentence_help_category), help("CATALOG_SCREEN_FURNITURES_ID").requireViewById<TextView>(R.id.showcase_text).text)
        // A tap on the help closes it and clears its flag.
        help("CATALOG_SCREEN_FURNITURES_ID").performClick()
        assertFalse(AppPreferences.isScreenFlagged(activity, "CATALOG_SCREEN_FURNITURES_ID"))
        openCategory(3)
        // Once cleared, the flag keeps the help hidden on the next category.
        assertEquals(null, help("CATALOG_SCREEN_FURNITURES_ID"))
        // openHelp shows a help on demand for a key it knows and returns false for one it does
        // not.
        assertTrue(catalog.openHelp("CATALOG_SCREEN_CATEGORY_ID"))
        assertEquals(activity.getString(R.string.sentence_help_catalog), help("CATALOG_SCREEN_CATEGORY_ID").requireViewById<TextView>(R.id.showcase_text).text)
        assertFalse(catalog.openHelp("ANOTHER_SCREEN"))
    }

    @Test
    fun theCataloguesHelpGoesWhenAnotherScreenOfTheDrawerTakesItsPlace() {
        open(BaseActivity.DrawerItem.CATALOG)
        val help = { view<View>(R.id.content_frame).findViewWithTag<View>("CATALOG_SCREEN_FURNITURES_ID") }
        // Each round starts on the catalogue with the help showing over the grid.
        for (next in listOf(BaseActivity.DrawerItem.CART, BaseActivity.DrawerItem.PROJECTS, BaseActivity.DrawerItem.SETTINGS)) {
            // the first start's help over the grid, not tapped
            assertEquals(activity.getString(R.string.sentence_help_category), help().requireViewById<TextView>(R.id.showcase_text).text)
            view<ListView>(R.id.drawer_menu).performItemClick(null, next.ordinal, 0)
            idle()
            assertEquals(null, help())
            // Sets the flag again so the next round also opens on the help.
            Preferences.instance.setBoolean(activity, "CATALOG_SCREEN_FURNITURES_ID", true)
            view<ListView>(R.id.drawer_menu).performItemClick(null, BaseActivity.DrawerItem.CATALOG.ordinal, 0)
            idle()
        }
    }

    /** The text inputs of the parametric step shown, by hint. */
    private fun inputs(): Map<String, TextInputLayout> {
        // Walks the shown step's whole view tree and keys each TextInputLayout by its hint, cut
        // before " (". A hint such as "Width (mm)" is keyed "Width"; a later layout with the same
        // key replaces an earlier one.
        val found = HashMap<String, TextInputLayout>()
        fun walk(view: View) {
            if (view is TextInputLayout) found[view.hint.toString().substringBefore(" (")] = view
            else if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(shownChild().requireView())
        return found
    }

    private fun validate() {
        // Clicks the step's validate button and lets the next step show.
        shownChild().requireView().requireViewById<Button>(R.id.fragment_parametric_validate).performClick()
        idle()
    }

    @Test
    fun theNicheDimensionsAreCheckedAgainstTheirRangesBeforeTheDoorCount() {
        open()
        openCategory(5)
        assertEquals(CatalogItem.Type.PARAMETRIC_DIMENSIONS, navigation.current!!.type)
        val inputs = inputs()
        // Height and depth come filled with their default values; only the width is entered.
        assertEquals(listOf("2400", "600"), listOf("Height", "Depth").map { inputs.getValue(it).editText!!.text.toString() })
        inputs.getValue("Width").editText!!.setText("5000")
        validate()
        // An out-of-range width sets an error on its input and keeps the navigation on the same
        // step.
        assertEquals("The width must be between 1000 and 3000 mm", inputs.getValue("Width").error)
        assertEquals(CatalogItem.Type.PARAMETRIC_DIMENSIONS, navigation.current!!.type)
        inputs.getValue("Width").editText!!.setText("1500")
        validate()
        assertEquals(null, inputs.getValue("Width").error)
        assertEquals(CatalogItem.Type.PARAMETRIC_ITEM_COUNT, navigation.current!!.type)
        // The first three BigDecimals constants, reordered as indexes 1, 0, 2, so the list reads
        // height, width, depth against 2400, 1500, 600.
        assertEquals(listOf(2400, 1500, 600), ParametricData.BigDecimals.values().let { listOf(it[1], it[0], it[2]) }.map { controller.parametricData[it]!!.toInt() })
    }

    @Test
    fun theDoorCountChosenShowsTheCategorysFurnitureWithThatCount() {
        open()
        openCategory(5)
        inputs().getValue("Width").editText!!.setText("1500")
        validate()
        // The door counts on offer are one button each in the item-count grid.
        val grid = shownChild().requireView().requireViewById<ViewGroup>(R.id.fragment_parametric_itemcount_grid)
        val buttons = (0 until grid.childCount).map { grid.getChildAt(it) as Button }
        assertEquals(listOf("2", "3"), buttons.map { it.text.toString() })
        // The first count starts selected, and a click moves the selection.
        assertEquals(listOf(true, false), buttons.map { it.isActivated })
        buttons[1].performClick()
        assertEquals(listOf(false, true), buttons.map { it.isActivated })
        assertEquals("Next", shownChild().requireView().requireViewById<Button>(R.id.fragment_parametric_validate).text.toString())
        validate()
        // Validating the count opens the category's products with that count.
        assertEquals(CatalogItem.Type.DIRECT_CHILDREN, navigation.current!!.type)
        assertEquals(listOf("Fjord wardrobe, 3 doors"), grid())
    }

    @Test
    fun theOptissimeDoorSizeStoresItsDoorCountAndWidth() {
        open()
        openCategory(6)
        // Category 6 starts on the Optissime variant of the dimensions step, which shows a fixed
        // value with a unit.
        assertEquals(CatalogItem.Type.PARAMETRIC_DIMENSIONS_OPTISSIME, navigation.current!!.type)
        assertEquals("2500 mm", shownChild().requireView().requireViewById<TextView>(R.id.item_parametric_dimensions_text_value).text.toString())
        assertEquals("2400", inputs().getValue("Width").editText!!.text.toString())
        validate()
        assertEquals(CatalogItem.Type.PARAMETRIC_ITEM_COUNT_OPTISSIME, navigation.current!!.type)
        val min = view<RadioButton>(R.id.fragment_parametric_optissime_radio_min)
        val max = view<RadioButton>(R.id.fragment_parametric_optissime_radio_max)
        // The two radio choices, lower and higher, are written as a door count and a door width.
        assertEquals(listOf("4 doors of 600 mm", "2 doors of 1200 mm"), listOf(min, max).map { it.text.toString() })
        assertTrue(min.isChecked)
        max.performClick()
        validate()
        assertEquals(2, controller.parametricData[ParametricData.Integers.ITEM_COUNT])
        assertEquals(1200, controller.parametricData[ParametricData.Integers.ITEM_WIDTH])
        // Validating the Optissime choice goes straight to the configurator with a furniture
        // project.
        assertEquals(205L, (ConfiguratorNavigation.request as ConfiguratorNavigation.Request.FurnitureProject).furnitureId)
    }

    @Test
    fun aNewCatalogueFragmentReloadsTheSavedNavigationOnlyWhenAskedAndWhenItEndsOnItsItem() {
        open()
        openCategory(1)
        view<Button>(R.id.fragment_catalog_all_button).performClick()
        idle()
        val all = navigation.current!!
        // Replaces the content with a new catalogue fragment for the item, asking it to reload the
        // saved navigation or not.
        val show = { reload: Boolean, item: CatalogItem ->
            activity.supportFragmentManager.beginTransaction()
                .replace(R.id.content_frame, CatalogFragment.newInstance(0, CatalogVisualization.FULLSCREEN, reload, item)).commit()
            idle()
        }
        // With reload set and the item being the current one, the saved hierarchy and its back
        // label come back.
        show(true, all)
        assertEquals(listOf(CatalogItem.Type.DIRECT_CHILDREN, CatalogItem.Type.ALL_CHILDREN), navigation.hierarchy.map { it.type })
        assertEquals("Sofas", view<Button>(R.id.fragment_catalog_back_button).text)
        // Without reload, the hierarchy holds one DIRECT_CHILDREN level.
        show(false, all)
        assertEquals(listOf(CatalogItem.Type.DIRECT_CHILDREN), navigation.hierarchy.map { it.type })
    }

    @Test
    fun aHomeButtonsPanelOpensTheCatalogueOnItsCategory() {
        open()
        // The first click opens the secondary panel, and the click on its container opens the
        // catalogue on its category.
        view<Button>(R.id.fragment_home_secondary_button).performClick()
        view<View>(R.id.fragment_home_secondary_container).performClick()
        idle()
        assertEquals("Armchairs", activity.title.toString())
        assertEquals(listOf("Bergen armchair", "Bergen reading room", "Bergen rocking chair", "Bergen reading corner"), grid())
    }
}
