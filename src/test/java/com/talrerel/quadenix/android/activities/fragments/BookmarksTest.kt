/*
 * Each test resets the stored bookmarks to a chosen set of furniture ids and launches MainActivity
 * on a drawer item. It then works through the fragment in content_frame by tapping views and
 * pressing Back. recycler measures and lays out each RecyclerView at 1080 × 4000 before its
 * children are read, and names reads the titles of the children laid out. The tests cover the
 * drawer's favourites grid, the multi-catalogue's bookmarks tab, and the empty state's catalogue
 * button. They also cover each item's buttons, the datasheet's star, the catalogue after the
 * favourites' datasheet, and long-taps in the catalogue, checked against the sample catalogue's
 * names and ids.
 */
package com.talrerel.quadenix.android.activities.fragments

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.controllers.catalog.BookmarksControllerImpl
import app.home.buttons.HomeFragment
import app.wrap.AppContext
import com.talrerel.quadenix.android.activities.BaseActivity
import com.talrerel.quadenix.android.activities.MainActivity
import com.talrerel.quadenix.android.activities.controllers.CatalogControllerImpl
import com.talrerel.quadenix.android.activities.fragments.catalog.CatalogFragment
import com.talrerel.quadenix.android.activities.fragments.catalog.MultiCatalogFragment
import com.talrerel.quadenix.android.activities.fragments.datasheet.DatasheetFragment
import com.talrerel.quadenix.android.adapters.FurnitureDescriptionAdapter
import com.talrerel.quadenix.android.activities.splashscreen.SplashScreenActivity.SplashscreenDownloadMode
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase.CatalogVisualization
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.runtimeObjects.navigation.catalog.CatalogItem
import com.talrerel.quadenix.core.controller.utils.ConfiguratorNavigation
import com.talrerel.quadenix.core.data.manager.DataManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import testsupport.AppTest
import testsupport.Catalogue

/** The bookmarks screen, opened from the main activity's drawer, on the sample catalogue. */
class BookmarksTest : AppTest() {

    /**
     * Set by open at the start of each test. activity and shown read through it, so neither may be
     * used before open has run.
     */
    private lateinit var main: ActivityController<MainActivity>

    private val activity get() = main.get()
    /**
     * The fragment now in content_frame. The !! fails the test if none is attached.
     */
    private val shown get() = activity.supportFragmentManager.findFragmentById(R.id.content_frame)!!

    /**
     * Advances the main looper's clock by 400 ms five times, with a short real sleep between
     * rounds. The sleep gives work posted from other threads time to reach the main looper before
     * the next round is run.
     */
    private fun idle() {
        repeat(5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
            Thread.sleep(10)
        }
    }

    /** The main activity on a drawer item's screen, with only these furniture bookmarked. */
    private fun open(vararg bookmarked: Long, item: BaseActivity.DrawerItem = BaseActivity.DrawerItem.HOME) {
        val start = Catalogue.start(SplashscreenDownloadMode.REQUIRED)
        val bookmarks = DataManager.bookmarks()
        // Removes every stored bookmark, as listed by the first emission of furnitureIds, then
        // adds the given ids. Each call blocks until done, so no bookmark from an earlier test
        // remains. With no ids the store ends empty.
        bookmarks.removeBookmarks(bookmarks.furnitureIds().blockingFirst()).blockingAwait()
        bookmarks.addBookmarks(bookmarked.toList()).blockingAwait()
        // The drawer item's enum name goes into EXTRA_DRAWER_ITEM, so the activity starts on that
        // item's screen. HOME is the default.
        main = Robolectric.buildActivity(MainActivity::class.java, Intent(start).putExtra(MainActivity.EXTRA_DRAWER_ITEM, item.name)).setup()
        idle()
    }

    /** Taps the drawer's item. */
    private fun drawer(item: BaseActivity.DrawerItem) {
        val menu = activity.requireViewById<ListView>(R.id.drawer_menu)
        // The position passed is the enum's ordinal, so drawer rows are taken to follow
        // DrawerItem's order. No row view is passed.
        menu.performItemClick(null, item.ordinal, 0)
        idle()
    }

    private fun recycler(root: View, id: Int): RecyclerView = root.requireViewById<RecyclerView>(id).apply {
        // Exact specs of 1080 × 4000 px give the grid a size, so its items are bound as child
        // views that names can read.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
    }

    private fun grid() = recycler((shown as BookmarksFragment).requireView(), R.id.fragment_bookmarks_recycler)

    private fun names(recycler: RecyclerView) =
        (0 until recycler.childCount).map { recycler.getChildAt(it).requireViewById<TextView>(R.id.item_category_child_name).text.toString() }

    /**
     * The drawable resource id the toolbar's navigation icon was created from. This tells the back
     * arrow apart from other icons.
     */
    private fun navigationIcon() = shadowOf(activity.requireViewById<Toolbar>(R.id.toolbar).navigationIcon).createdFromResId

    @Test
    fun theDrawerOpensTheBookmarkedFurnitureOverTheScreenAndBackComesBack() {
        // Bookmarks 101 and 201 appear in the drawer's grid in that order, in two columns.
        open(101, 201)
        drawer(BaseActivity.DrawerItem.BOOKMARKS)
        assertEquals("Favourites", activity.title.toString())
        assertEquals(R.drawable.ic_back, navigationIcon())
        assertEquals(listOf("Oslo sofa", "Nordic bed"), names(grid()))
        assertEquals(2, (grid().layoutManager as GridLayoutManager).spanCount)
        // the first screen to attach sets the shared controller up
        val controller = activity.controllers.get(CatalogVisualization.BOOKMARKS_IN_DRAWER) as BookmarksControllerImpl
        assertTrue(controller.isInitialized)
        assertEquals(BaseFragment.DisplayMode.DRAWER, controller.mode)
        // Back from the favourites returns to the home screen they were opened over.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(shown is HomeFragment)
    }

    @Test
    fun theMultiCatalogueBookmarksTabShowsTheBookmarkedFurniture() {
        open(102)
        // A BOOKMARKS catalog item for catalog 1 makes the multi-catalogue's tab list the
        // bookmarked furniture, here only 102.
        val bookmarks = CatalogItem(CatalogItem.Type.BOOKMARKS, null, AppContext.catalogs().byId(1))
        val multi = MultiCatalogFragment.newInstance(CatalogVisualization.MULTI_CATALOG_IN_VISUALIZATION, null, null, bookmarks)
        activity.supportFragmentManager.beginTransaction().replace(R.id.content_frame, multi).commit()
        idle()
        // The furniture list sits two fragment levels down: inside the tab's CatalogFragment, and
        // then inside that fragment's own container.
        val tab = multi.childFragmentManager.findFragmentById(R.id.fragment_multi_catalog_container) as CatalogFragment
        val list = tab.childFragmentManager.findFragmentById(R.id.fragment_catalog_container)!!.requireView()
        val recycler = recycler(list, R.id.fragment_furniture_recycler)
        assertEquals(listOf("Oslo corner sofa"), names(recycler))
        // In a tab, the grid takes its column count from the visualization integer resource rather
        // than the drawer's two columns.
        assertEquals(activity.resources.getInteger(R.integer.categorychild_recyclers_visualization_columns), (recycler.layoutManager as GridLayoutManager).spanCount)
    }

    @Test
    fun withoutBookmarksTheCatalogueButtonOpensTheCatalogue() {
        // No ids are passed, so the store is emptied and the bookmarks screen shows its empty
        // view.
        open(item = BaseActivity.DrawerItem.BOOKMARKS)
        val empty = (shown as BookmarksFragment).requireView().requireViewById<View>(android.R.id.empty)
        assertEquals(View.VISIBLE, empty.visibility)
        val button = empty.requireViewById<TextView>(R.id.fragment_bookmarks_empty_button)
        assertEquals("Catalogue", button.text.toString())
        button.performClick()
        idle()
        // The catalogue button moves the fullscreen controller's navigation to ALL_CHILDREN and
        // shows a CatalogFragment.
        assertEquals(CatalogItem.Type.ALL_CHILDREN, (activity.controllers.get(CatalogVisualization.FULLSCREEN) as CatalogControllerImpl)
            .catalogNavigation().baseNavigation!!.current!!.type)
        assertTrue(shown is CatalogFragment)
    }

    @Test
    fun theItemsButtonsOpenTheWebPageVisualizeAndTakeTheBookmarkAway() {
        open(101, 102, item = BaseActivity.DrawerItem.BOOKMARKS)
        // The first item's web button sends an ACTION_VIEW intent with that product's page, here
        // the page for 101.
        grid().getChildAt(0).requireViewById<View>(R.id.item_category_child_web).performClick()
        val web = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https://www.example.com/products/oslo-sofa", web.dataString)
        grid().getChildAt(1).requireViewById<View>(R.id.item_category_child_visualize).performClick()
        idle()
        // Visualize on the second item asks the configurator for a project of furniture 102.
        assertEquals(102L, (ConfiguratorNavigation.request as ConfiguratorNavigation.Request.FurnitureProject).furnitureId)
        // The bookmark button on 101 removes it from the store. The refreshed grid then lists only
        // 102.
        grid().getChildAt(0).requireViewById<View>(R.id.item_category_child_bookmark).performClick()
        idle()
        assertFalse(DataManager.bookmarks().isInBookmarks(101))
        assertEquals(listOf("Oslo corner sofa"), names(grid()))
    }

    @Test
    fun aTapOpensTheDatasheetWhoseStarTakesTheBookmarkAwayHereToo() {
        open(101, item = BaseActivity.DrawerItem.BOOKMARKS)
        // Tapping the item opens its datasheet inside a CatalogFragment, for furniture 101.
        grid().getChildAt(0).performClick()
        idle()
        val datasheet = (shown as CatalogFragment).childFragmentManager.findFragmentById(R.id.fragment_catalog_container) as DatasheetFragment
        assertEquals(101L, datasheet.controller!!.data.configuration!!.furniture().id())
        val rows = recycler(datasheet.requireView(), R.id.fragment_description_recycler)
        // The description recycler holds exactly one DetailsView holder. Its action buttons are
        // split across two rows, actions and moreActions, so both are searched for the single one
        // labelled Favourites.
        val details = (0 until rows.childCount).map { rows.getChildViewHolder(rows.getChildAt(it)) }.filterIsInstance<FurnitureDescriptionAdapter.DetailsView>().single()
        listOf(details.actions, details.moreActions).flatMap { line -> (0 until line.childCount).map { line.getChildAt(it) } }
            .single { it.requireViewById<TextView>(R.id.action_button_label).text == "Favourites" }.performClick()
        idle()
        // Back to the bookmarks after the star: the only bookmark is gone, so the empty view
        // shows.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(View.VISIBLE, (shown as BookmarksFragment).requireView().requireViewById<View>(android.R.id.empty).visibility)
    }

    @Test
    fun theCatalogueUnderTheFavouritesWorksAgainAfterTheirDatasheet() {
        open(101, item = BaseActivity.DrawerItem.CATALOG)
        drawer(BaseActivity.DrawerItem.BOOKMARKS)
        grid().getChildAt(0).performClick()
        idle()
        // Two Back presses: the first leaves the datasheet, and the second leaves the favourites
        // for the catalogue the drawer was opened over.
        repeat(2) {
            activity.onBackPressedDispatcher.onBackPressed()
            idle()
        }
        assertEquals("All", activity.title.toString())
        val list = (shown as CatalogFragment).childFragmentManager.findFragmentById(R.id.fragment_catalog_container)!!.requireView()
        // Tapping the catalogue's second item must still open its datasheet, titled with the
        // item's name, after the favourites' datasheet was used.
        recycler(list, R.id.fragment_furniture_recycler).getChildAt(1).performClick()
        idle()
        assertEquals("Oslo corner sofa", activity.title.toString())
        assertTrue((shown as CatalogFragment).childFragmentManager.findFragmentById(R.id.fragment_catalog_container) is DatasheetFragment)
    }

    @Test
    fun aLongTapInTheCatalogueShowsInTheBookmarks() {
        open(item = BaseActivity.DrawerItem.CATALOG)
        val list = (shown as CatalogFragment).childFragmentManager.findFragmentById(R.id.fragment_catalog_container)!!.requireView()
        // A long tap on the third catalogue item bookmarks it. The favourites then list only that
        // item.
        recycler(list, R.id.fragment_furniture_recycler).getChildAt(2).performLongClick()
        idle()
        drawer(BaseActivity.DrawerItem.BOOKMARKS)
        assertEquals(listOf("Bergen armchair"), names(grid()))
    }
}
