package com.talrerel.quadenix.android

import android.os.Looper
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.analytics.AppHolder
import app.preferences.AppPreferences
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
        assertEquals("AnalyticsListener", AppHolder.app.analytics.javaClass.simpleName)
        Sdk.customStrings = null
    }
}
