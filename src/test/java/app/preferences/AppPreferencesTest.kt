/*
 * Exercises the static AppPreferences helpers against the Robolectric application context. The
 * tests cover per-screen help flags and store mode, the stored 3D visualization mode and splash
 * download mode, and a few settings that CacheClearer resets.
 */
package app.preferences

import app.sdk.core.impl.CacheClearer
import com.talrerel.quadenix.android.activities.splashscreen.SplashScreenActivity.SplashscreenDownloadMode
import com.talrerel.quadenix.core.model.enums.enums_3d.Mode3d
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import testsupport.AppTest

class AppPreferencesTest : AppTest() {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun storeModeLeavesOnlyTheHomeVideoHelpFlagged() {
        AppPreferences.setAllScreenFlags(context, true)
        AppPreferences.clearScreenFlag(context, "CONFIGURATOR_SCREEN_ID")
        // Clearing one screen's flag leaves the other flags set, so hasAnyFlaggedScreen stays
        // true.
        assertFalse(AppPreferences.isScreenFlagged(context, "CONFIGURATOR_SCREEN_ID"))
        assertTrue(AppPreferences.hasAnyFlaggedScreen(context))

        AppPreferences.setStoreMode(context, true)
        // Turning store mode on leaves HOME_SCREEN_VIDEO_ID as the only flagged id among all
        // screenIds.
        assertEquals(listOf("HOME_SCREEN_VIDEO_ID"), AppPreferences.screenIds.filter { AppPreferences.isScreenFlagged(context, it) })
    }

    @Test
    fun visualizationModeFallsBackToTheFirstSupportedOne() {
        AppPreferences.setVisualizationMode(context, Mode3d.FREEZE)
        assertEquals(Mode3d.FREEZE, AppPreferences.getVisualizationMode(context))
        AppPreferences.setVisualizationMode(context, Mode3d.AR)
        // AR is stored, but here it reads back as VIEWER.
        assertEquals(Mode3d.VIEWER, AppPreferences.getVisualizationMode(context))
    }

    @Test
    fun downloadModeIsStoredByName() {
        AppPreferences.setDownloadMode(context, SplashscreenDownloadMode.REQUIRED_WITH_PHOTOS)
        assertEquals(SplashscreenDownloadMode.REQUIRED_WITH_PHOTOS, AppPreferences.getDownloadMode(context))
        // Storing null removes the mode, so the getter returns null.
        AppPreferences.setDownloadMode(context, null)
        assertNull(AppPreferences.getDownloadMode(context))
    }

    @Test
    fun settingsUntilTheCacheIsCleared() {
        AppPreferences.setFilterOrder(context, 2)
        // The value goes in as a double and is read back as the float 0.25f.
        AppPreferences.setFloatSetting(context, 0.25, "CONFIGURATOR_INITIAL_ZOOM")
        AppPreferences.setCloseBigLoading(context, true)
        assertEquals(2, AppPreferences.getFilterOrder(context))
        assertEquals(0.25f, AppPreferences.getFloatSetting(context, "CONFIGURATOR_INITIAL_ZOOM"))

        // After the cache is cleared, the filter order is back to 0 and the big-loading flag reads
        // false.
        CacheClearer().clearCache()
        assertEquals(0, AppPreferences.getFilterOrder(context))
        assertFalse(AppPreferences.isBigLoadingClosed(context))
    }
}
