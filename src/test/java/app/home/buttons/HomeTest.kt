/*
 * Drives the home screen of the main activity through Robolectric against the sample catalogue.
 * openHome builds the activity from the splash-screen start intent and waits until the controller
 * holds the two sample slides. The fragment, its controller and the pager are looked up afresh
 * through getters, so they stay current after recreation or fragment replacement. The tests cover
 * the page style and slides, the fallback background when loading fails, the two home buttons and
 * their panels, points of interest on slide photos, slide selection, shortcuts, listener
 * registration and removal of the home screen video. Private state is read by reflection where
 * nothing else exposes it.
 */
package app.home.buttons

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.controllers.catalog.HomeControllerImpl
import app.preferences.AppPreferences
import com.talrerel.quadenix.android.activities.BarcodeActivity
import com.talrerel.quadenix.android.activities.BaseActivity
import com.talrerel.quadenix.android.activities.MainActivity
import com.talrerel.quadenix.android.activities.fragments.catalog.CatalogFragment
import com.talrerel.quadenix.android.activities.fragments.home.HomeSlideGridFragment.HomeSlideSelectionType
import com.talrerel.quadenix.android.interfaces.controllers.HomeController.ButtonType
import com.talrerel.quadenix.android.interfaces.controllers.HomeController.HomePageStyle
import com.talrerel.quadenix.android.interfaces.controllers.HomeListener
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.runtimeObjects.navigation.catalog.CatalogItem
import com.talrerel.quadenix.android.activities.splashscreen.SplashScreenActivity.SplashscreenDownloadMode
import com.talrerel.quadenix.android.util.views.InteractiveImageView
import com.talrerel.quadenix.core.controller.utils.ConfiguratorNavigation
import com.talrerel.quadenix.core.data.manager.DataManager
import com.talrerel.quadenix.core.model.enums.enums_3d.Mode3d
import com.talrerel.quadenix.core.model.objects.server.HomePageShortcut
import com.talrerel.quadenix.core.model.objects.server.HomePageShortcut.ShortcutType
import com.talrerel.quadenix.core.model.objects.server.PhotoPointOfInformation
import com.talrerel.quadenix.core.tools.tools_3d.Point2D
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import sdk.preferences.Preferences
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import testsupport.AppTest
import testsupport.waitFor
import testsupport.Catalogue
import java.time.Duration

/** The home screen of the main activity, on the sample catalogue. */
class HomeTest : AppTest() {

    /**
     * Set by openHome, or directly by a test, before any getter below runs; reading a getter
     * earlier throws.
     */
    private lateinit var main: ActivityController<MainActivity>

    /**
     * Looked up on each use because recreation and drawer navigation replace the fragment; the
     * cast requires the content frame to hold a HomeFragment.
     */
    private val home get() = main.get().supportFragmentManager.findFragmentById(R.id.content_frame) as HomeFragment
    /**
     * The cast to HomeControllerImpl gives access to data() and to the fields read by reflection
     * below.
     */
    private val controller get() = home.controller as HomeControllerImpl
    private val pager get() = main.get().requireViewById<ViewPager>(R.id.fragment_home_slides_pager)

    /**
     * Advances the main looper by ms of virtual time, running posted and delayed tasks; panel
     * tests pass 500 so that longer delayed work runs too.
     */
    private fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The main activity opened by the splash screen, with the trends loaded. */
    private fun openHome() {
        main = Robolectric.buildActivity(MainActivity::class.java, Catalogue.start(SplashscreenDownloadMode.REQUIRED)).setup()
        // Slides load asynchronously, so the test blocks until both sample slides are held, then
        // idles so the pager binds them.
        waitFor("the trends") { controller.data().slides.size == 2 }
        idle()
    }

    private fun back() {
        // Goes through the back dispatcher, as a hardware back press would, then lets the
        // resulting navigation run.
        main.get().onBackPressedDispatcher.onBackPressed()
        idle()
    }

    private fun view(id: Int) = main.get().requireViewById<View>(id)

    /**
     * A down and an up at the same point, 50 ms apart, are sent straight to the view so its own
     * touch handling sees a tap; the looper is then idled for whatever the tap posts.
     */
    private fun tap(view: View, x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    /**
     * Records what the controller reports to an attached listener, so tests can check slide
     * selections and chosen catalogue items; page-turn calls are ignored.
     */
    private class Listener : HomeListener {
        val items = ArrayList<CatalogItem>()
        val selections = ArrayList<HomeSlideSelectionType>()
        override fun onNextPage() {}
        override fun onSlideSelectionChanged(type: HomeSlideSelectionType) {
            selections.add(type)
        }
        override fun onCatalogItemSelected(item: CatalogItem) {
            items.add(item)
        }
    }

    @Test
    fun theMainActivityOpensOnTheHomeScreenWithItsStyleAndTheTrends() {
        openHome()
        assertEquals(HomePageStyle.CLASSIC, controller.homePageStyle())
        assertEquals(listOf("Spring collection", "Bedroom ideas"), controller.data().slides.map { it.name() })
        assertEquals(2, pager.adapter!!.count)
        // The default background stays hidden because slides exist, and the pager starts on the
        // first slide.
        assertEquals(View.GONE, view(R.id.fragment_home_default_background).visibility)
        assertEquals(0, pager.currentItem)
    }

    @Test
    fun withoutTrendsTheDefaultBackgroundShows() {
        // The start intent is built first, and the content server URL is then replaced with one
        // the test expects to fail; the test then waits for the failure toast.
        val next = Catalogue.start(SplashscreenDownloadMode.REQUIRED)
        Preferences.instance.setString(RuntimeEnvironment.getApplication(), "CONTENT_SERVER_URL", "http://localhost:9/")
        main = Robolectric.buildActivity(MainActivity::class.java, next).setup()
        waitFor("the failure") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(0, controller.data().slides.size)
        // With no slides the default background shows and the pager's container is hidden.
        assertEquals(View.VISIBLE, view(R.id.fragment_home_default_background).visibility)
        assertEquals(View.GONE, view(R.id.fragment_home_pager).visibility)
    }

    @Test
    fun homeButtonsShowTheirBindingsOpenAndCloseTheirPanelsAndSurviveRecreation() {
        openHome()
        val primary = controller.data().primaryBinding
        val secondary = controller.data().secondaryBinding
        assertEquals(ButtonType.CATALOGS, primary.type())
        assertEquals("Catalogues", (view(R.id.fragment_home_primary_button) as TextView).text.toString())
        assertEquals(ButtonType.BOUND_CATEGORY, secondary.type())
        assertEquals("Armchairs", secondary.label)
        assertEquals(1L, secondary.catalog!!.id())
        // The secondary button's image must be the category's thumbnail, compared by database id.
        assertEquals(DataManager.thumbnails().forCategory(secondary.category!!)!!.dbId(), secondary.image!!.dbId())

        // the other catalogue binds its primary button to the beds, of the second catalogue
        HomeControllerImpl.setupPrimaryButton(primary, main.get(), com.talrerel.quadenix.core.model.objects.server.Catalog(2, "EUR", primaryBinding = 4))
        assertEquals(ButtonType.BOUND_CATEGORY, primary.type())
        assertEquals("Beds", primary.label)
        assertEquals(2L, primary.catalog!!.id())

        view(R.id.fragment_home_primary_button).performClick()
        // Each click on the button opens or closes its panel together with the dim layer; 500 ms
        // of looper time lets the change settle before visibility is checked.
        idle(500)
        assertEquals(View.VISIBLE, view(R.id.fragment_home_primary_container).visibility)
        assertEquals(View.VISIBLE, view(R.id.fragment_home_dim).visibility)
        view(R.id.fragment_home_primary_button).performClick()
        idle(500)
        assertEquals(View.GONE, view(R.id.fragment_home_primary_container).visibility)
        assertEquals(View.GONE, view(R.id.fragment_home_dim).visibility)
        // the dim closes an open panel too
        view(R.id.fragment_home_secondary_button).performClick()
        idle(500)
        // A click on the dim layer closes the open secondary panel without its button being
        // clicked.
        view(R.id.fragment_home_dim).performClick()
        idle(500)
        assertEquals(View.GONE, view(R.id.fragment_home_secondary_container).visibility)

        // an open panel stays open when the screen turns
        view(R.id.fragment_home_secondary_button).performClick()
        idle(500)
        // Recreation rebuilds the activity and the fragment; the open panel and the rebound
        // primary button must both come back, on the screen and in the controller's data.
        main.recreate()
        idle()
        assertEquals(View.VISIBLE, view(R.id.fragment_home_secondary_container).visibility)
        assertEquals(ButtonType.BOUND_CATEGORY, controller.data().primaryBinding.type())
        assertEquals("Beds", controller.data().primaryBinding.label)
        assertEquals("Beds", (view(R.id.fragment_home_primary_button) as TextView).text.toString())
    }

    @Test
    fun aTappedPointOfInterestIsSelectedOnEveryImageAndItsFurnitureShown() {
        openHome()
        // The image on the pager's first page; other is a second image that carries the first
        // slide's points and is attached to the controller, so that it receives selections too.
        val image = pager.getChildAt(0).requireViewById<InteractiveImageView>(R.id.item_home_slide_image)
        val other = InteractiveImageView(main.get()).apply {
            setAdapter(InteractiveImageView.InteractiveImageAdapter().apply { addPois(DataManager.thumbnails().photo(DataManager.thumbnails().forSlide(1)!!).pois()) })
        }
        controller.attachInteractiveImage(other)
        // the points of interest are placed on the photo once its size is known
        val points = InteractiveImageView::class.java.getDeclaredField("targetPoints").apply { isAccessible = true }.get(image) as Map<*, *>
        waitFor("the points") { points.isNotEmpty() }
        val first = (points[1] as InteractiveImageView.PointInfo).touchArea
        // A tap on the centre of point 1's touch area selects that point.
        tap(image, first.exactCenterX(), first.exactCenterY())
        // a point added later is placed too
        imageAdapter(image).addPois(listOf(PhotoPointOfInformation(3, Point2D(16, 16), 103)))
        // Point 3 is present straight away, with no wait.
        assertTrue(points.containsKey(3))
        waitFor("the furniture") { home.furniture.isPresent }
        assertEquals("Oslo sofa", home.furniture.get().name())
        assertEquals("Oslo sofa", (view(R.id.fragment_home_furniture) as TextView).text.toString())
        // The selection also reaches the other image, whose adapter now has point 1 active.
        assertEquals(1, activatedId(other))

        // a furniture that can't be loaded: none, the panels closed, and a report
        view(R.id.fragment_home_primary_button).performClick()
        // Furniture 999 cannot be loaded; the primary panel was opened just before so the test can
        // check that the failure closes it.
        home.notifyPOISelected(null, PhotoPointOfInformation(9, Point2D(0, 0), 999))
        waitFor("the failure") { !home.furniture.isPresent }
        idle(500)
        assertEquals(View.GONE, view(R.id.fragment_home_primary_container).visibility)
        // -1 as the activated id means that no point is active on the other image any more.
        assertEquals(-1, activatedId(other))
        // The failure is reported under the CrashReport tag with the furniture id in its message.
        assertTrue(ShadowLog.getLogsForTag("CrashReport").any { it.msg.contains("Furniture : 999") })
    }

    /**
     * The adapter is a private field of the image, so it is read by reflection.
     */
    private fun imageAdapter(image: InteractiveImageView) =
        InteractiveImageView::class.java.getDeclaredField("adapter").apply { isAccessible = true }.get(image) as InteractiveImageView.InteractiveImageAdapter

    /**
     * activatedId is declared on the adapter's runtime class, so the field is looked up from that
     * class and read as an int.
     */
    private fun activatedId(image: InteractiveImageView): Int {
        val adapter = imageAdapter(image)
        return adapter.javaClass.getDeclaredField("activatedId").apply { isAccessible = true }.getInt(adapter)
    }

    @Test
    fun aPhotoSetAfterLayoutLoads() {
        openHome()
        val image = InteractiveImageView(main.get())
        (view(R.id.content_frame) as FrameLayout).addView(image, FrameLayout.LayoutParams(120, 80))
        idle()
        image.setPhoto(DataManager.thumbnails().photo(DataManager.thumbnails().forSlide(2)!!))
        // Loading is asynchronous, so the test waits until a drawable is present.
        waitFor("the photo") { image.drawable != null }
    }

    @Test
    fun slideSelectionTurnsThePageTellsTheOtherListenersAndClearsThePoint() {
        openHome()
        val listener = Listener()
        // The test listener is registered next to the home fragment, so it sees what the
        // controller sends to the others.
        controller.initAndAttach(listener)
        val image = InteractiveImageView(main.get()).apply {
            setAdapter(InteractiveImageView.InteractiveImageAdapter().apply { addPois(DataManager.thumbnails().photo(DataManager.thumbnails().forSlide(1)!!).pois()) })
        }
        controller.attachInteractiveImage(image)
        val poi = DataManager.thumbnails().photo(DataManager.thumbnails().forSlide(1)!!).pois()[1]
        // The second point of slide 1 is selected through both the controller and the fragment,
        // which leaves point 2 active on the image.
        controller.notifyPOISelected(null, poi)
        home.notifyPOISelected(image, poi)
        assertEquals(2, activatedId(image))
        waitFor("the furniture") { home.furniture.isPresent }

        // A selection that comes from this listener turns the pager but is not sent back to it, so
        // selections stays empty while the active point and the furniture label are cleared.
        controller.setSlideSelection(listener, controller.data().slides[1], HomeSlideSelectionType.SWIPE)
        idle()
        assertEquals(1, pager.currentItem)
        assertEquals(emptyList<HomeSlideSelectionType>(), listener.selections)
        assertEquals(-1, activatedId(image))
        assertEquals(View.GONE, view(R.id.fragment_home_furniture).visibility)
        // turning the page by hand selects its slide for the others
        pager.currentItem = 0
        idle()
        assertEquals("Spring collection", controller.data().selectedSlide!!.name())
        assertEquals(listOf(HomeSlideSelectionType.SWIPE), listener.selections)
    }

    @Test
    fun shortcutsOpenWhatTheyPointAt() {
        openHome()
        val listener = Listener()
        controller.initAndAttach(listener)
        // the category shortcut of the first slide, tapped
        val page = pager.getChildAt(0) as FrameLayout
        (1 until page.childCount).map(page::getChildAt).first { (it as TextView).text == "Category" }.performClick()
        idle()
        assertEquals(1L, listener.items.single().category!!.id())
        assertEquals(1L, listener.items.single().catalog!!.id())
        // the home screen opened the catalogue on it; back comes home
        assertTrue(main.get().supportFragmentManager.findFragmentById(R.id.content_frame) is CatalogFragment)
        back()
        assertEquals("Home", main.get().title.toString())
        val external = controller.data().slides[1].shortcuts().first { it.type() == ShortcutType.EXTERNAL_CATEGORY }
        controller.onHomeShortcutClicked(external)
        idle()
        // The external category shortcut gives category 4 of catalogue 2, recorded as the second
        // item.
        assertEquals(4L, listener.items[1].category!!.id())
        assertEquals(2L, listener.items[1].catalog!!.id())
        back()
        // an unknown category is shown as an error
        controller.onHomeShortcutClicked(HomePageShortcut(9, ShortcutType.CATEGORY, 77, null, 0.0, 0.0))
        idle()
        // Category 77 does not exist, so the toast names it.
        assertEquals("No category 77", ShadowToast.getTextOfLatestToast())

        // NEXT_PAGE moves the pager on from page 0 to page 1.
        controller.onHomeShortcutClicked(HomePageShortcut(9, ShortcutType.NEXT_PAGE, null, null, 0.0, 0.0))
        idle()
        assertEquals(1, pager.currentItem)
        // the second slide's shortcuts: the two parametric wardrobe categories, the QR codes, AR and the white page
        val second = { type: ShortcutType -> controller.data().slides[1].shortcuts().filter { it.type() == type } }
        second(ShortcutType.CATEGORY).forEach {
            controller.onHomeShortcutClicked(it)
            idle()
            back()
        }
        // The first two items came from the earlier shortcuts, so the second slide's category
        // shortcuts add categories 5 and 6 in that order; each is followed by back.
        assertEquals(listOf(5L, 6L), listener.items.drop(2).map { it.category!!.id() })
        controller.onHomeShortcutClicked(second(ShortcutType.QR_CODES).single())
        // QR_CODES starts BarcodeActivity, seen as the next started activity on the shadow.
        assertEquals(BarcodeActivity::class.java.name, shadowOf(main.get()).nextStartedActivity.component!!.className)
        controller.onHomeShortcutClicked(second(ShortcutType.AR).single())
        // AR, WHITEPAGE and FURNITURE each leave a request in ConfiguratorNavigation: a Mode with
        // the VIEWER mode, the WhitePage request, and a FurnitureProject request for furniture
        // 101.
        assertEquals(Mode3d.VIEWER, (ConfiguratorNavigation.request as ConfiguratorNavigation.Request.Mode).mode3d)
        controller.onHomeShortcutClicked(second(ShortcutType.WHITEPAGE).single())
        assertEquals(ConfiguratorNavigation.Request.WhitePage, ConfiguratorNavigation.request)
        controller.onHomeShortcutClicked(controller.data().slides[0].shortcuts().first { it.type() == ShortcutType.FURNITURE })
        assertEquals(101L, (ConfiguratorNavigation.request as ConfiguratorNavigation.Request.FurnitureProject).furnitureId)
    }

    @Test
    fun aHomeScreenReplacedByAnotherNoLongerListensToTheController() {
        openHome()
        val old = home
        // Choosing HOME from the drawer puts a new home fragment in place of the old one.
        main.get().onDrawerItemSelected(BaseActivity.DrawerItem.HOME)
        idle()
        // mListeners is private; after the replacement it must hold the new fragment and not the
        // old one, two listeners in all.
        val listeners = HomeControllerImpl::class.java.getDeclaredField("mListeners").apply { isAccessible = true }.get(controller) as Set<*>
        assertFalse(old in listeners)
        assertTrue(home in listeners)
        assertEquals(2, listeners.size)
    }

    @Test
    fun removeHomeScreenVideoForgetsAVideoThatIsNotShownElseRemovesTheCatalogueOne() {
        openHome()
        val activity = main.get()
        AppPreferences.setStoreMode(activity, true)
        // With store mode on and every screen flag set, a view tagged with the catalogue key is
        // placed in the content frame.
        val help = View(activity).apply { tag = "HOME_SCREEN_CATALOG_ID" }
        (view(R.id.content_frame) as FrameLayout).addView(help)
        AppPreferences.setAllScreenFlags(activity, true)
        // The call must clear the video flag and detach the tagged view from its parent.
        controller.removeHomeScreenVideo()
        assertFalse(AppPreferences.isScreenFlagged(activity, "HOME_SCREEN_VIDEO_ID"))
        assertNull(help.parent)
    }
}
