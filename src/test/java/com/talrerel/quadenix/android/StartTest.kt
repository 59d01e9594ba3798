/*
 * Checks the application's start: the splash intent leads to the main activity, whose toolbar icon
 * opens the drawer; with no stored mode the splash loads at the configurator's download mode; and
 * the application's Sdk singleton carries the hooks set before it is created. The second test
 * swaps a private singleton by reflection so the splash reads an overridden resource, and the
 * third drops the Sdk to build a second one.
 */
package com.talrerel.quadenix.android

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.os.Looper
import android.util.TypedValue
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.analytics.AppHolder
import app.configurator.ConfiguratorController
import app.core.database.DatabaseProvider
import app.database.query.QueryCursor.ColumnType
import app.preferences.AppPreferences
import app.tools.SingletonHolderWithInit
import com.talrerel.quadenix.android.activities.MainActivity
import com.talrerel.quadenix.android.optimumambiance.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.Sdk
import sdk.preferences.PreferencesStore
import sdk.strings.CustomStrings
import sdk.strings.StringsHolder
import testsupport.AppTest
import testsupport.Catalogue
import java.time.Duration

class StartTest : AppTest() {

    @Test
    fun splashOpensTheMainScreenWhoseDrawerIconOpensTheDrawer() {
        val next = Catalogue.start(null)
        assertEquals(MainActivity::class.java.name, next.component!!.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertNotNull(main.findViewById(R.id.content_frame))
        assertEquals("Home", main.title.toString())
        val toolbar = main.requireViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map(toolbar::getChildAt).filterIsInstance<ImageButton>().single().performClick()
        val drawerLayout = main.requireViewById<DrawerLayout>(R.id.drawer_layout)
        // the drawer slides in as frames are drawn, which Robolectric does not do by itself
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            drawerLayout.computeScroll()
        }
        assertTrue(drawerLayout.isDrawerOpen(GravityCompat.START))
    }

    @Test
    fun withNoStoredModeTheSplashLoadsAtTheConfiguratorsDownloadMode() {
        val app = RuntimeEnvironment.getApplication()
        // a configurator whose download_mode resource is the minimal data
        val resources = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
            override fun getValue(id: Int, outValue: TypedValue, resolveRefs: Boolean) {
                if (id == R.id.download_mode) outValue.resourceId = R.id.download_mode_required_with_minimal_data
                else super.getValue(id, outValue, resolveRefs)
            }
        }
        val context = object : ContextWrapper(app) {
            override fun getResources() = resources
        }
        // Writes a controller built on the wrapped context into the holder's private instance
        // field, so the splash reads the redirected mode.
        SingletonHolderWithInit::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(ConfiguratorController,
            ConfiguratorController::class.java.getDeclaredConstructor(Context::class.java).apply { isAccessible = true }.newInstance(context))

        // the cache outlives the test's application: no themes until a load brings them
        DatabaseProvider.database().delete("themes", null)
        Catalogue.start(null)
        val count = { table: String -> DatabaseProvider.database().query("SELECT COUNT(*) FROM $table", ColumnType.LONG).use { it.moveToNext(); it.getLong(0) } }
        // The minimal load still brings both catalogs.
        assertEquals(2L, count("catalogs"))
        assertEquals(0L, count("themes"))
    }

    @Test
    fun theApplicationCreatesTheSdkWithItsHooks() {
        val app = RuntimeEnvironment.getApplication()
        val sdk = Sdk.getInstance(app)
        assertSame(sdk, Sdk.getInstance(app))
        assertTrue(PreferencesStore.customPreferences is AppPreferences)
        assertNotNull(sdk.downloader)

        // a second Sdk (see AppTest) installs the hooks set before it, and the default implementation
        dropSdk()
        val strings = CustomStrings { null }
        Sdk.customStrings = strings
        Sdk.customAppImplementation = null
        Sdk.getInstance(app)
        assertSame(strings, StringsHolder.customStrings)
        // With customAppImplementation null the default implementation is installed, whose
        // analytics is an AnalyticsListener.
        assertEquals("AnalyticsListener", AppHolder.app.analytics.javaClass.simpleName)
        // Reset so later Sdk instances do not pick up this test's strings hook.
        Sdk.customStrings = null
    }
}
