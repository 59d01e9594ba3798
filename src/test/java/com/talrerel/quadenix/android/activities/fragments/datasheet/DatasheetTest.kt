/*
 * Robolectric tests for the datasheet that opens when a furniture is tapped in the catalogue grid.
 * openDatasheet starts MainActivity on home, clears bookmark 101 and rewrites the version row so
 * the cart is on. It then opens the category, either through openCatalog under the fullscreen
 * controller or by loading the controller for the given key and putting a new CatalogFragment in
 * place, runs optional steps on the shown child and taps a furniture. The datasheet's rows come
 * from rows(), which lays out the description list and drops spacers, and row<T>() picks the
 * single holder of a type. The key field is shared by openDatasheet's caller and the controller
 * getter, so a test using another visualization sets it first.
 */
package com.talrerel.quadenix.android.activities.fragments.datasheet

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.InnersenseViewPager
import app.core.database.DatabaseProvider
import app.database.query.ColumnValues
import com.talrerel.quadenix.android.activities.BaseActivity
import com.talrerel.quadenix.android.activities.MainActivity
import com.talrerel.quadenix.android.activities.controllers.CatalogControllerImpl
import com.talrerel.quadenix.android.activities.fragments.CartFragment
import com.talrerel.quadenix.android.activities.fragments.catalog.CatalogFragment
import com.talrerel.quadenix.android.activities.splashscreen.SplashScreenActivity.SplashscreenDownloadMode
import com.talrerel.quadenix.android.adapters.FurnitureDescriptionAdapter
import com.google.android.material.textfield.TextInputLayout
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase.CatalogVisualization
import com.talrerel.quadenix.android.interfaces.controllers.catalog.CatalogControllerParametric.ParametricData
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.runtimeObjects.navigation.catalog.CatalogItem
import com.talrerel.quadenix.core.model.enums.furniture.FurnitureDescTabs
import java.time.Duration
import android.graphics.Typeface
import android.text.Spanned
import android.text.style.StyleSpan
import app.preferences.AppPreferences
import com.talrerel.quadenix.core.controller.application.ControllerApp
import com.talrerel.quadenix.core.controller.utils.ConfiguratorNavigation
import com.talrerel.quadenix.core.data.manager.DataManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import testsupport.AppTest
import testsupport.Catalogue
import testsupport.waitFor

/** The datasheet of a furniture tapped in the catalogue, on the sample catalogue. */
class DatasheetTest : AppTest() {

    /**
     * Assigned only in openDatasheet; the getters below throw before it has run.
     */
    private lateinit var main: ActivityController<MainActivity>

    private val activity get() = main.get()
    /**
     * Read by the controller getter on each access; a test that opens the datasheet under another
     * visualization assigns it before openDatasheet.
     */
    private var key = CatalogVisualization.FULLSCREEN
    private val controller get() = activity.controllers.get(key) as CatalogControllerImpl
    private val catalog get() = activity.supportFragmentManager.findFragmentById(R.id.content_frame) as CatalogFragment
    /**
     * Throws while the catalogue's container holds anything other than a DatasheetFragment, which
     * openFurniture relies on while waiting.
     */
    private val datasheet get() = catalog.childFragmentManager.findFragmentById(R.id.fragment_catalog_container) as DatasheetFragment

    /**
     * Advances the paused main looper five times by 400 ms, with a short real sleep between so
     * background threads can post their results.
     */
    private fun idle() {
        repeat(5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
            Thread.sleep(10)
        }
    }

    /**
     * Measures and lays out at an exact size, 1080 by 8000 by default, so the list creates its
     * child views.
     */
    private fun laidOut(recycler: RecyclerView, width: Int = 1080, height: Int = 8000): RecyclerView {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, width, height)
        return recycler
    }

    /** The main activity on the catalogue of the category, with the index-th furniture of its grid tapped. */
    private fun openDatasheet(category: Long = 1, index: Int = 0, key: CatalogVisualization? = null, steps: (View) -> Unit = {}) {
        val start = Catalogue.start(SplashscreenDownloadMode.REQUIRED)
        main = Robolectric.buildActivity(MainActivity::class.java, Intent(start).putExtra(MainActivity.EXTRA_DRAWER_ITEM, BaseActivity.DrawerItem.HOME.name)).setup()
        idle()
        // Removes any bookmark on 101 left by earlier work, so the star starts off.
        DataManager.bookmarks().removeBookmarks(listOf(101L)).blockingAwait()
        // the server's version turns the cart on
        DatabaseProvider.database().delete("version", null)
        DatabaseProvider.database().insert("version", ColumnValues().apply {
            put("_id", 1L)
            put("display_cart", true)
        })
        val item = CatalogItem.fromCategory(activity, category).blockingGet()
        // With no key, the activity opens the catalogue under the fullscreen controller. Otherwise
        // the keyed controller is loaded first and a non-reloading CatalogFragment for it is
        // committed synchronously.
        if (key == null) {
            activity.openCatalog(item)
        } else {
            controller.load(item)
            activity.supportFragmentManager.beginTransaction().replace(R.id.content_frame, CatalogFragment.newInstance(0, key, false, item)).commitNow()
        }
        idle()
        // Steps get the view of the first child shown, before any furniture is tapped, so a test
        // can walk the parametric steps here.
        steps(catalog.childFragmentManager.findFragmentById(R.id.fragment_catalog_container)!!.requireView())
        openFurniture(index)
    }

    private fun openFurniture(index: Int) {
        val grid = catalog.childFragmentManager.findFragmentById(R.id.fragment_catalog_container)!!.requireView()
            .requireViewById<RecyclerView>(R.id.fragment_furniture_recycler)
        // Polls until the laid-out grid has a child at index; with index 0, at least one row.
        waitFor("the grid") { laidOut(grid).childCount > index }
        grid.getChildAt(index).performClick()
        // runCatching turns the getter's exception into false while the container still shows the
        // grid. The wait ends once the datasheet is added and its configuration has been loaded.
        waitFor("the datasheet") { runCatching { datasheet.isAdded }.getOrDefault(false) && controller.datasheetController().data.configuration != null }
    }

    /**
     * The description list laid out 1080 by 8000, tall enough to create a view for every row.
     */
    private fun recycler() = laidOut(datasheet.requireView().requireViewById(R.id.fragment_description_recycler))

    /** The holders of the datasheet's rows, in order, spacers left out. */
    private fun rows(): List<RecyclerView.ViewHolder> = recycler().let { list ->
        (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }
            .filter { (list.adapter as FurnitureDescriptionAdapter).getItem(it.bindingAdapterPosition) !is FurnitureDescriptionAdapter.Spacer }
    }

    /**
     * single() fails if there is no holder of that type, or more than one.
     */
    private inline fun <reified T> row(): T = rows().filterIsInstance<T>().single()

    @Test
    fun theDatasheetShowsTheFurnituresMainPhotoAndARowPerTab() {
        openDatasheet()
        assertEquals(CatalogItem.Type.DATASHEET, controller.catalogNavigation().baseNavigation!!.current!!.type)
        val data = controller.datasheetController().data
        // The furniture behind the first grid entry of category 1 has id 101.
        assertEquals(101L, data.configuration!!.furniture().id())
        assertEquals(
            listOf(FurnitureDescTabs.ALBUM, FurnitureDescTabs.DIVIDER, FurnitureDescTabs.DETAILS, FurnitureDescTabs.DIVIDER,
                FurnitureDescTabs.DETAILS_MORE, FurnitureDescTabs.DIVIDER, FurnitureDescTabs.FULL_DESC),
            data.views.map { it.type }
        )
        assertEquals(View.VISIBLE, datasheet.requireView().requireViewById<View>(R.id.fragment_description_photo).visibility)
        assertEquals(View.VISIBLE, recycler().visibility)
        // the top spacer comes first, under the photo
        assertEquals(activity.resources.getDimensionPixelOffset(R.dimen.furniture_description_top_margin), recycler().getChildAt(0).height)
        assertTrue(rows()[0] is FurnitureDescriptionAdapter.AlbumView)
    }

    /**
     * Labels of the first and second action lines, in that order.
     */
    private fun actions(row: FurnitureDescriptionAdapter.DetailsView) = listOf(row.actions, row.moreActions).map { line ->
        (0 until line.childCount).map { line.getChildAt(it).requireViewById<TextView>(R.id.action_button_label).text.toString() }
    }

    /**
     * The action view whose label matches, searched in both lines; it fails unless exactly one
     * matches.
     */
    private fun action(label: String) = row<FurnitureDescriptionAdapter.DetailsView>().let { listOf(it.actions, it.moreActions) }
        .flatMap { line -> (0 until line.childCount).map { line.getChildAt(it) } }
        .single { it.requireViewById<TextView>(R.id.action_button_label).text == label }

    @Test
    fun aFurnitureChosenAfterTheParametricStepsIsLoadedWithTheirValues() {
        openDatasheet(category = 5) { step ->
            val inputs = ArrayList<TextInputLayout>()
            fun walk(view: View) {
                if (view is TextInputLayout) inputs.add(view) else if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
            }
            walk(step)
            inputs.single { it.hint.toString().startsWith("Width") }.editText!!.setText("1500")
            // The first validate leaves the dimensions step, the second accepts the default door
            // count, and the category's furniture grid shows.
            repeat(2) {
                catalog.childFragmentManager.findFragmentById(R.id.fragment_catalog_container)!!.requireView()
                    .requireViewById<View>(R.id.fragment_parametric_validate).performClick()
                idle()
            }
        }
        val configuration = controller.datasheetController().data.configuration!!
        assertEquals(202L, configuration.furniture().id())
        // The chosen furniture carries the width entered at the dimensions step.
        assertEquals(1500, configuration.parametricInformation().data[ParametricData.BigDecimals.WIDTH]!!.toInt())
    }

    @Test
    fun theDetailsShowNamePricesAndTheActionsOnOneOrTwoRows() {
        openDatasheet()
        row<FurnitureDescriptionAdapter.DetailsView>().let {
            assertEquals("Oslo sofa", it.name.text.toString())
            assertEquals("1,299.00 EUR", it.price.text.toString())
            assertEquals("12.50 EUR", it.ecotax.text.toString())
            assertEquals(View.VISIBLE, it.ecotax.visibility)
            // four actions on a phone: two rows of two
            assertEquals(listOf(listOf("Favourites", "Display in 3D"), listOf("Add to cart", "See on website")), actions(it))
        }
        action("Favourites").performClick()
        idle()
        assertTrue(DataManager.bookmarks().isInBookmarks(101))
        // The bookmark is shown by the star icon's selected state.
        assertTrue(action("Favourites").requireViewById<View>(R.id.action_button_icon).isSelected)
        action("Display in 3D").performClick()
        assertEquals(101L, (ConfiguratorNavigation.request as ConfiguratorNavigation.Request.FurnitureProject).furnitureId)
        action("See on website").performClick()
        assertEquals("https://www.example.com/products/oslo-sofa", shadowOf(activity).nextStartedActivity.dataString)
        // the furniture goes into the cart, which shows over the datasheet
        DataManager.cart().emptyCart().blockingAwait()
        action("Add to cart").performClick()
        // Adding to the cart replaces the catalogue with the cart fragment.
        waitFor("the cart") { activity.supportFragmentManager.findFragmentById(R.id.content_frame) is CartFragment }
        assertEquals(listOf(101L), DataManager.cart().items().map { it.configuration.furniture().id() }.toList().blockingGet())
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.content_frame) is CartFragment)
        activity.onBackPressedDispatcher.onBackPressed()
        idle()

        // no price, no cart, no web page: the price rows hide and the two actions fit one row
        activity.openCatalog(CatalogItem.fromCategory(activity, 2).blockingGet())
        idle()
        openFurniture(0)
        row<FurnitureDescriptionAdapter.DetailsView>().let {
            assertEquals("Oslo corner sofa", it.name.text.toString())
            assertEquals(listOf(View.GONE, View.GONE, View.GONE), listOf(it.priceTitle, it.price, it.ecotax).map { view -> view.visibility })
            assertEquals(listOf(listOf("Favourites", "Display in 3D"), emptyList()), actions(it))
            // An empty second line is hidden.
            assertEquals(View.GONE, it.moreActions.visibility)
        }
    }

    @Test
    fun inAVisualizationModeTheDisplayButtonIsLeftOutAndNotCounted() {
        key = CatalogVisualization.DATASHEET_IN_VISUALIZATION
        // Opened through the keyed branch of openDatasheet, under DATASHEET_IN_VISUALIZATION.
        openDatasheet(key = key)
        row<FurnitureDescriptionAdapter.DetailsView>().let {
            assertEquals(listOf(listOf("Favourites", "Add to cart", "See on website"), emptyList()), actions(it))
            // The first line's weightSum equals the three actions shown.
            assertEquals(3f, it.actions.weightSum)
        }
    }

    /** The label and value of each detail of a column. */
    private fun details(column: ViewGroup) = (0 until column.childCount).map { column.getChildAt(it) }.map {
        it.requireViewById<TextView>(R.id.fragment_description_details_moreinfo_label).text.toString() + "=" +
            it.requireViewById<TextView>(R.id.fragment_description_details_moreinfo_value).text
    }

    @Test
    fun theMoreDetailsListEachDetailThenTheSortedDynamicFields() {
        openDatasheet()
        val row = row<FurnitureDescriptionAdapter.DetailsMoreInfoView>()
        assertEquals(
            listOf(
                "Reference=SOF-101", "Width=2100 mm", "Depth=950 mm", "Height=850 mm", "Volume=1.2 m³", "Weight=58 kg",
                "Maximum load=300 kg", "Symbols=⌂☼♡", "Size=Large", "Colours=Light grey, Sand, Charcoal",
                "Materials=Oak legs, wool fabric, foam cushions", "Number of parcels=2", "Warranty=5 years", "Seat height=440"
            ),
            details(row.moreinfoContainer)
        )
        // On a phone all fourteen details fit the first column, and the second stays hidden.
        assertEquals(View.GONE, row.moreinfoContainer2.visibility)
        // Children 12 and 13 are the last two details; only the last has an icon.
        val icons = (12..13).map { row.moreinfoContainer.getChildAt(it).requireViewById<TextView>(R.id.fragment_description_details_moreinfo_icon) }
        assertEquals(listOf(View.GONE, View.VISIBLE), icons.map { it.visibility })
        assertEquals("↕", icons[1].text.toString())
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun onATabletTheDetailsTakeTwoColumns() {
        openDatasheet()
        val row = row<FurnitureDescriptionAdapter.DetailsMoreInfoView>()
        // On a tablet the fourteen details split seven and seven, and the separator shows.
        assertEquals(listOf(7, 7), listOf(row.moreinfoContainer, row.moreinfoContainer2).map { details(it).size })
        assertEquals("Maximum load=300 kg", details(row.moreinfoContainer).last())
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(row.moreinfoContainer2, row.separator).map { it.visibility })
    }

    @Test
    fun theFullDescriptionShowsTheCollectionInBoldItsTechnicalTextAndTheDescription() {
        openDatasheet()
        val row = row<FurnitureDescriptionAdapter.FullDescView>()
        val collection = row.collectionText.text as Spanned
        assertEquals("collection : Scandinavian", collection.toString())
        // Exactly one StyleSpan, and it is bold.
        assertEquals(Typeface.BOLD, collection.getSpans(0, collection.length, StyleSpan::class.java).single().style)
        assertEquals("Solid FSC-certified oak frames; removable covers, washable at 30 °C.", row.technicalText.text.toString())
        assertEquals(View.VISIBLE, row.descriptionText.visibility)
        // The description row shows the furniture's own description text.
        assertEquals(controller.datasheetController().data.configuration!!.furniture().description().get(), row.descriptionText.text.toString())
    }

    /**
     * The album's horizontal list laid out 300 px high, so its photos become children.
     */
    private fun album() = laidOut(row<FurnitureDescriptionAdapter.AlbumView>().recyclerView, 1080, 300)

    /**
     * Null when no album is shown in the datasheet's container.
     */
    private fun albumFragment() = datasheet.childFragmentManager.findFragmentById(R.id.fragment_description_container) as FurnitureAlbumFragment?

    @Test
    fun theAlbumRowListsThePhotosEvenInAViewBuiltAgainAndATapOpensTheAlbumThere() {
        openDatasheet()
        assertEquals(3, album().adapter!!.itemCount)
        // the same datasheet with its views built again
        catalog.childFragmentManager.beginTransaction().detach(datasheet).commitNow()
        catalog.childFragmentManager.beginTransaction().attach(datasheet).commitNow()
        idle()
        assertEquals(3, album().childCount)
        album().getChildAt(1).performClick()
        idle()
        // The album opens on the photo tapped, here the second.
        assertEquals(1, albumFragment()!!.requireView().requireViewById<InnersenseViewPager>(R.id.fragment_fullscreen_album_pager).currentItem)
    }

    @Test
    fun theFullScreenAlbumClosesOnBackAndOnItsBackgroundAndComesBackWithItsDatasheet() {
        openDatasheet()
        datasheet.openAlbum(2)
        idle()
        val pager = albumFragment()!!.requireView().requireViewById<InnersenseViewPager>(R.id.fragment_fullscreen_album_pager)
        // All three photos are present, and the pager starts on the one asked for.
        assertEquals(listOf(3, 2), listOf(pager.adapter!!.count, pager.currentItem))
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(null, albumFragment())
        assertTrue(catalog.childFragmentManager.findFragmentById(R.id.fragment_catalog_container) is DatasheetFragment)
        datasheet.openAlbum(0)
        idle()
        // A click on the album's background also closes it.
        albumFragment()!!.requireView().performClick()
        idle()
        assertEquals(null, albumFragment())
        datasheet.openAlbum(0)
        idle()
        // the datasheet made again from its saved state
        val again = DatasheetFragment.newInstance(controller.catalogNavigation().baseNavigation!!.current!!, key)
        again.setInitialSavedState(catalog.childFragmentManager.saveFragmentInstanceState(datasheet))
        catalog.childFragmentManager.beginTransaction().replace(R.id.fragment_catalog_container, again).commitNow()
        idle()
        assertEquals(3, albumFragment()!!.requireView().requireViewById<InnersenseViewPager>(R.id.fragment_fullscreen_album_pager).adapter!!.count)
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(null, albumFragment())
    }

    @Test
    fun theHelpShowsOnceAndTheStarFollowsBookmarksMadeElsewhere() {
        // the app's first start flags every screen's help
        openDatasheet()
        // A lambda, because the help view is looked up again after each change.
        val help = { activity.requireViewById<View>(R.id.content_frame).findViewWithTag<View>("FURNITURE_SCREEN_VISUALIZE_ID") }
        assertEquals(activity.getString(R.string.sentence_help_furniture), help().requireViewById<TextView>(R.id.showcase_text).text)
        help().performClick()
        // Tapping the help clears its flag, so the datasheet opened next shows none.
        assertFalse(AppPreferences.isScreenFlagged(activity, "FURNITURE_SCREEN_VISUALIZE_ID"))
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        openFurniture(0)
        assertEquals(null, help())

        assertFalse(action("Favourites").requireViewById<View>(R.id.action_button_icon).isSelected)
        DataManager.bookmarks().addBookmarks(listOf(101L)).blockingAwait()
        // The bookmark is added outside the datasheet; invalidating BOOKMARKS makes the open
        // datasheet refresh its star.
        activity.controllers.invalidate(ControllerApp.Refreshable.BOOKMARKS)
        idle()
        assertTrue(action("Favourites").requireViewById<View>(R.id.action_button_icon).isSelected)
    }

    @Test
    fun theHelpGoesWhenAnotherScreenOfTheDrawerTakesItsPlace() {
        openDatasheet()
        val help = { activity.requireViewById<View>(R.id.content_frame).findViewWithTag<View>("FURNITURE_SCREEN_VISUALIZE_ID") }
        assertEquals(activity.getString(R.string.sentence_help_furniture), help().requireViewById<TextView>(R.id.showcase_text).text)
        // Choosing settings from the drawer replaces the catalogue, and its help goes with it.
        activity.requireViewById<ListView>(R.id.drawer_menu).performItemClick(null, BaseActivity.DrawerItem.SETTINGS.ordinal, 0)
        idle()
        assertEquals(null, help())
    }

    @Test
    fun theScreenIsTrackedWhileShownAndThePhotoMovesAtHalfTheListsSpeed() {
        ShadowLog.clear()
        openDatasheet()
        val photo = datasheet.requireView().requireViewById<View>(R.id.fragment_description_photo)
        // A 100 px scroll of a 600 px-high list moves the photo up by 50 px.
        laidOut(recycler(), 1080, 600).scrollBy(0, 100)
        assertEquals(-50f, photo.translationY)
        // Waits a little over three seconds of real time with the datasheet shown before leaving
        // it.
        Thread.sleep(3100)
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        // The tracking event is read back from Robolectric's log under the "Analytics" tag.
        assertTrue(ShadowLog.getLogsForTag("Analytics").any { it.msg.contains("variable=datasheet, product_id=101") })
    }
}
