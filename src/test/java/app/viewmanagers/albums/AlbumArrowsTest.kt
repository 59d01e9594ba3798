/*
 * Drives the full-screen album of a furniture's photos through its previous and next arrows,
 * checking after each step the pager's page, which arrows are visible and the icon state the
 * fragment writes into its saved bundle. openAlbum reaches the album the way a user would: home
 * screen, catalog of category 1, a click on the first grid cell, then the datasheet's album at
 * photo 0, draining the looper after each step so the next fragment lookup finds the committed
 * fragment. The test also reads the previous arrow's map of running animations to check that a new
 * alpha fade stops and replaces the one running on that property.
 */
package app.viewmanagers.albums

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.glide.request.AnimationType
import app.glide.request.AnimatorManager
import app.glide.request.AnimatorManager.AnimatedProperty
import app.viewmanagers.albums.AlbumArrows.ViewPagerIconState
import com.talrerel.quadenix.android.activities.BaseActivity
import com.talrerel.quadenix.android.activities.MainActivity
import com.talrerel.quadenix.android.activities.fragments.catalog.CatalogFragment
import com.talrerel.quadenix.android.activities.fragments.datasheet.DatasheetFragment
import com.talrerel.quadenix.android.activities.fragments.datasheet.FurnitureAlbumFragment
import com.talrerel.quadenix.android.activities.splashscreen.SplashScreenActivity.SplashscreenDownloadMode
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase.CatalogVisualization
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.runtimeObjects.navigation.catalog.CatalogItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import testsupport.AppTest
import testsupport.Catalogue
import java.time.Duration

/** The arrows over the full-screen album of a furniture's three photos, on the sample catalogue. */
class AlbumArrowsTest : AppTest() {

    /**
     * Five rounds of 400 ms of virtual time, 2 s in all, with a short real sleep between them so
     * results posted from other threads reach the main looper before the next round; fades and
     * fragment changes started by a click finish within them.
     */
    private fun idle() = repeat(5) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        Thread.sleep(10)
    }

    /** The album of the first furniture of the first category, opened on its first photo. */
    private fun openAlbum(): FurnitureAlbumFragment {
        val start = Catalogue.start(SplashscreenDownloadMode.REQUIRED)
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(start).putExtra(MainActivity.EXTRA_DRAWER_ITEM, BaseActivity.DrawerItem.HOME.name)).setup().get()
        idle()
        // blockingGet waits on the test thread for the category lookup, so openCatalog gets a
        // built item.
        activity.openCatalog(CatalogItem.fromCategory(activity, 1).blockingGet())
        idle()
        val catalog = activity.supportFragmentManager.findFragmentById(R.id.content_frame) as CatalogFragment
        val grid = catalog.childFragmentManager.findFragmentById(R.id.fragment_catalog_container)!!.requireView()
            .requireViewById<RecyclerView>(R.id.fragment_furniture_recycler)
        // The grid has no size here and so binds no rows; measuring and laying it out at 1080 by
        // 8000 px makes getChildAt(0) the first furniture's cell.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1080, 8000)
        grid.getChildAt(0).performClick()
        idle()
        // The click replaced the catalog's inner fragment, so the same container id now holds the
        // datasheet.
        val datasheet = catalog.childFragmentManager.findFragmentById(R.id.fragment_catalog_container) as DatasheetFragment
        datasheet.openAlbum(0)
        idle()
        return datasheet.childFragmentManager.findFragmentById(R.id.fragment_description_container) as FurnitureAlbumFragment
    }

    @Test
    fun theArrowsFollowThePagesTurnThemAndAreSavedAndAFadeCancelsTheOneRunningOnItsProperty() {
        val album = openAlbum()
        val root = album.requireView()
        val pager = root.requireViewById<ViewPager>(R.id.fragment_fullscreen_album_pager)
        val previous = root.requireViewById<View>(R.id.fragment_fullscreen_album_previous)
        val next = root.requireViewById<View>(R.id.fragment_fullscreen_album_next)
        // Visibility in the order previous, next: listOf(false, true) means only the next arrow
        // shows.
        val shown = { listOf(previous, next).map { it.visibility == View.VISIBLE } }
        // The key joins a fixed prefix with the FULLSCREEN visualization, so this reads only the
        // state saved for full-screen mode.
        val saved = { Bundle().also { album.onSaveInstanceState(it) }.getSerializable("HOME_FRAGMENT_ICONS_STATE_TAG" + CatalogVisualization.FULLSCREEN) }
        assertEquals(3, pager.adapter!!.count)
        // the first page: no previous arrow
        assertEquals(listOf(false, true), shown())
        assertEquals(ViewPagerIconState.NEXT_ICON, saved())

        // a tap on next turns the page, and the previous arrow fades in
        next.performClick()
        assertEquals(1, pager.currentItem)
        // The manager's live map, not a copy: later asserts see entries it adds and removes.
        val alpha = AnimatorManager.getManager(previous).animations
        val fadeIn = alpha[AnimatedProperty.ALPHA]!!
        assertTrue(fadeIn.isRunning)
        // a tap on previous before the end of that fade: the fade-out takes the alpha's place
        previous.performClick()
        assertEquals(0, pager.currentItem)
        // isStarted false shows the fade-in was cancelled, not merely overtaken.
        assertFalse(fadeIn.isStarted)
        assertNotSame(fadeIn, alpha[AnimatedProperty.ALPHA])
        // A single key: the fade-out took the fade-in's place under ALPHA instead of adding a
        // second animation.
        assertEquals(setOf(AnimatedProperty.ALPHA), alpha.keys)
        idle()
        assertEquals(listOf(false, true), shown())
        // When the fade-out ends the manager drops its entry.
        assertEquals(emptyMap<AnimatedProperty, Any>(), alpha)

        next.performClick()
        idle()
        assertEquals(listOf(true, true), shown())
        assertEquals(ViewPagerIconState.ALL_ICONS, saved())
        // the last page: no next arrow
        next.performClick()
        idle()
        assertEquals(2, pager.currentItem)
        assertEquals(listOf(true, false), shown())
        assertEquals(ViewPagerIconState.PREVIOUS_ICON, saved())

        // INSTANT hides both arrows without a fade, so the checks need no idle first.
        album.arrows!!.hideCurrentIcons(AnimationType.INSTANT)
        assertEquals(listOf(false, false), shown())
        assertEquals(ViewPagerIconState.NO_ICONS, saved())
    }
}
