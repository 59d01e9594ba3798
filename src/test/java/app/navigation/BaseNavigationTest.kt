/*
 * Drives a BaseNavigation over a real MainActivity under Robolectric and checks two things: which
 * fragment ends up in the content frame, and which callbacks the listener records. The anonymous
 * navigation tags each fragment by its item's name and stores every fragment it generates in a
 * map, so tests compare the displayed fragment by identity with the one made for an item. The host
 * only hands over the activity's fragment manager, and its other calls do nothing. Fragment
 * transactions run only when the main looper is idled inside shown(), so any check on the
 * displayed fragment must go through it.
 */
package app.navigation

import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.controllers.catalog.FragmentManagerHost
import app.glide.request.AnimationDirection
import app.glide.request.AnimationType
import com.talrerel.quadenix.android.activities.MainActivity
import com.talrerel.quadenix.android.activities.fragments.BaseFragment
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase.CatalogVisualization
import com.talrerel.quadenix.android.interfaces.controllers.NavigationListener
import com.talrerel.quadenix.android.interfaces.controllers.catalog.CatalogController
import com.talrerel.quadenix.android.optimumambiance.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import testsupport.AppTest

/** A fragment navigation in the main activity's content. */
class BaseNavigationTest : AppTest() {

    /**
     * Being a data class, two items are equal when both name and root flag match; the navigation
     * learns which item is the root through isRoot.
     */
    data class Item(val name: String, val root: Boolean = false) : BaseNavigation.NavigationItem {
        override fun isRoot() = root
    }

    /**
     * Keeps every change as a name and direction pair in call order and counts root-reached
     * callbacks; isIdle always answers true.
     */
    private class Listener : NavigationListener<Item> {
        val shown = ArrayList<Pair<String, AnimationDirection?>>()
        var rootReached = 0
        override fun onNavigationChanged(item: Item, direction: AnimationDirection?) {
            shown.add(item.name to direction)
        }
        override fun onRootReached() {
            rootReached++
        }
        override fun isIdle() = true
    }

    /**
     * JUnit builds a new test instance for each test, so every test gets its own activity,
     * listener, fragment map and navigation.
     */
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val listener = Listener()
    private val fragments = HashMap<String, Fragment>()
    private val navigation = object : BaseNavigation<Item>(R.id.content_frame, listener, object : FragmentManagerHost {
        override fun fragmentManager() = main.supportFragmentManager
        override fun attach(containerId: Int, placement: BaseFragment.DisplayMode, manager: FragmentManager) {}
        override fun display(screen: CatalogController.Screen, animate: Boolean) {}
        override fun remove(screen: CatalogController.Screen) {}
    }, CatalogVisualization.CATALOG_IN_VISUALIZATION) {
        // The non-null assertion makes a null item throw, so every item passed in must be
        // non-null.
        override fun getTag(item: Item?) = item!!.name
        // Each call makes a new Fragment and overwrites the map entry under that name, so the map
        // holds the latest fragment made for each name.
        override fun generateFragment(item: Item?) = Fragment().also { fragments[item!!.name] = it }
    }

    /**
     * Idling first lets pending fragment transactions commit; the lookup returns null when the
     * frame holds no fragment.
     */
    private fun shown(): Fragment? {
        shadowOf(Looper.getMainLooper()).idle()
        return main.supportFragmentManager.findFragmentById(R.id.content_frame)
    }

    @Test
    fun itemsStackUpAndBackWalksDown() {
        navigation.displayItem(Item("A", root = true))
        navigation.displayItem(Item("B"))
        navigation.displayItem(Item("C"))
        assertSame(fragments["C"], shown())
        // The first item shown has a null direction, and each later push is reported as NORMAL.
        assertEquals(listOf("A" to null, "B" to AnimationDirection.NORMAL, "C" to AnimationDirection.NORMAL), listener.shown)
        // Displaying the root item A counts as reaching the root once; B and C add no further
        // callbacks.
        assertEquals(1, listener.rootReached)
        // parent is the item just below the current one: with A, B and C stacked, that is B.
        assertEquals("B", navigation.parent!!.name)

        // back pops C, reports success and shows B again with the REVERSE direction.
        assertEquals(true, navigation.back())
        assertSame(fragments["B"], shown())
        assertEquals("B" to AnimationDirection.REVERSE, listener.shown.last())
        navigation.back()
        // With only the root A left, back returns false and A stays current.
        assertEquals(false, navigation.back())
        assertEquals("A", navigation.current!!.name)
    }

    @Test
    fun aResetClearsTheStackGoingBackAndSeveralItemsShowOnlyTheLast() {
        // Only the last of the three items reaches the listener, with NORMAL, yet A and B are
        // stacked below it, so parent is B.
        navigation.displayItems(listOf(Item("A", root = true), Item("B"), Item("C")), AnimationType.ANIMATE, true)
        assertEquals(listOf("C" to AnimationDirection.NORMAL), listener.shown)
        assertEquals("B", navigation.parent!!.name)

        // The reset empties the stack, so D is shown with REVERSE and has no parent.
        navigation.displayItemWithReset(Item("D"))
        assertSame(fragments["D"], shown())
        assertEquals("D" to AnimationDirection.REVERSE, listener.shown.last())
        assertNull(navigation.parent)
    }

    @Test
    fun aFinishedNavigationRemovesItsFragmentAndDisplaysNoMore() {
        navigation.displayItem(Item("A", root = true))
        assertSame(fragments["A"], shown())
        // After finish the fragment leaves the frame, and later displayItem calls are ignored:
        // nothing is shown, current is null and the listener still holds only A's entry.
        navigation.finish()
        assertNull(shown())
        navigation.displayItem(Item("B"))
        assertNull(shown())
        assertNull(navigation.current)
        assertEquals(1, listener.shown.size)
    }
}
