/*
 * Decides which screen fills the content frame. The screen comes from a DrawerItem name carried by
 * the intent: it is read on a fresh start and on each new intent, and it changes when the drawer
 * reports a selection. show() sets the title and the drawer icon, builds the fragment and replaces
 * the frame. openCatalog() always puts a catalogue on top of the current screen. Both ways into
 * the catalogue hand the item to the full-screen catalogue controller before its fragment exists,
 * so that the fragment finds that item when it attaches.
 */
package com.talrerel.quadenix.android.activities

import android.content.Intent
import android.os.Bundle
import app.home.buttons.HomeFragment
import app.settings.SettingsFragment
import app.wrap.AppContext
import com.talrerel.quadenix.android.activities.controllers.CatalogControllerImpl
import com.talrerel.quadenix.android.activities.fragments.BaseFragment
import com.talrerel.quadenix.android.activities.fragments.BookmarksFragment
import com.talrerel.quadenix.android.activities.fragments.CartFragment
import com.talrerel.quadenix.android.activities.fragments.catalog.CatalogFragment
import com.talrerel.quadenix.android.activities.fragments.projects.ProjectFragment
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase.CatalogVisualization
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.runtimeObjects.navigation.catalog.CatalogItem

/**
 * The main screen: shows the screen chosen in the drawer, the home screen first, and the
 * catalogue that the home screen opens.
 */
class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a fresh start: after recreation the fragment manager restores the frame's
        // fragment, and showing the intent's screen again would replace the restored one.
        if (savedInstanceState == null) {
            show(drawerItemOf(intent))
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        show(drawerItemOf(intent))
    }

    override fun onDrawerItemSelected(item: DrawerItem) = show(item)

    private fun show(item: DrawerItem) {
        setTitle(item.label)
        setNavigationIcon(NavigationIcon.DRAWER)
        val screen = when (item) {
            DrawerItem.HOME -> HomeFragment()
            DrawerItem.CATALOG -> catalogOf(
                CatalogItem(CatalogItem.Type.ALL_CHILDREN, null, AppContext.catalogs().defaultCatalog(false), CatalogItem.Kind.CATALOGS)
            )
            DrawerItem.BOOKMARKS -> BookmarksFragment.newInstance(BaseFragment.DisplayMode.DRAWER)
            DrawerItem.CART -> CartFragment.newInstance()
            DrawerItem.PROJECTS -> ProjectFragment.newInstance(CatalogVisualization.PROJECTS_IN_ACTIVITY)
            DrawerItem.SETTINGS -> SettingsFragment()
        }
        // The bookmarks and the cart show over the screen they were opened from: back comes back to it
        val over = (item == DrawerItem.BOOKMARKS || item == DrawerItem.CART) && supportFragmentManager.findFragmentById(R.id.content_frame) != null
        // Any other item replaces the frame with no back-stack entry. A cart opened from home can
        // be backed out to home. A cart named by the launching intent finds the frame empty, so it
        // is not stacked.
        supportFragmentManager.beginTransaction().replace(R.id.content_frame, screen)
            .apply { if (over) addToBackStack(null) }.commit()
    }

    /** Opens the catalogue on the item, over the screen shown: back comes back to it. */
    fun openCatalog(item: CatalogItem) {
        supportFragmentManager.beginTransaction().replace(R.id.content_frame, catalogOf(item)).addToBackStack(null).commit()
    }

    /**
     * The controller is loaded first so that, when the new fragment attaches, the controller shows
     * this item as the one it holds pending.
     */
    private fun catalogOf(item: CatalogItem): CatalogFragment {
        (controllers.get(CatalogVisualization.FULLSCREEN) as CatalogControllerImpl).load(item)
        return CatalogFragment.newInstance(0, CatalogVisualization.FULLSCREEN, false, item)
    }

    /**
     * A missing extra gives HOME. A present one must be the exact name of a constant ("CART" gives
     * DrawerItem.CART), because valueOf throws IllegalArgumentException for any other string.
     */
    private fun drawerItemOf(intent: Intent) =
        intent.getStringExtra(EXTRA_DRAWER_ITEM)?.let(DrawerItem::valueOf) ?: DrawerItem.HOME

    companion object {
        /**
         * The key under which a launching intent names its DrawerItem.
         */
        const val EXTRA_DRAWER_ITEM = "DRAWER_ITEM"
    }
}
