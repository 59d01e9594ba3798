/*
 * Starts MainActivity after the test catalogue's splash flow and opens Settings from the drawer
 * menu. It then lays out the settings RecyclerView so that its rows exist as views. It checks the
 * row texts and that the store mode switch writes through to AppPreferences and to the adapter's
 * cached row. Last, it checks how setting rows compare for equality.
 */
package app.settings

import android.widget.ListView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import app.preferences.AppPreferences
import app.settings.items.SwitchSetting
import app.settings.items.TextValueSetting
import app.settings.items.TitleSetting
import com.talrerel.quadenix.android.activities.MainActivity
import com.talrerel.quadenix.android.activities.splashscreen.SplashScreenActivity.SplashscreenDownloadMode
import com.talrerel.quadenix.android.optimumambiance.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import testsupport.AppTest
import testsupport.Catalogue
import testsupport.Configurator.idle
import testsupport.Configurator.texts

class SettingsFragmentTest : AppTest() {
    @Test
    fun theDrawersSettingsListThePreferencesAndTheSwitchKeepsStoreMode() {
        val main = Robolectric.buildActivity(MainActivity::class.java, Catalogue.start(SplashscreenDownloadMode.REQUIRED)).setup()
        idle()
        val activity = main.get()
        val menu = activity.requireViewById<ListView>(R.id.drawer_menu)
        // Finds the first position whose adapter item is "Settings" and clicks it; first throws if
        // no such item exists.
        shadowOf(menu).performItemClick((0 until menu.count).first { menu.adapter.getItem(it) == "Settings" })
        idle()
        val list = (activity.supportFragmentManager.findFragmentById(R.id.content_frame) as SettingsFragment).requireView() as RecyclerView
        // Without a measure and a layout at a fixed 1080 by 1920 size, the RecyclerView would
        // create no child views to read.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        // The fourth row shows the current mode's name, or an empty string when no mode is stored.
        assertEquals(listOf("Preferences", "Store mode", "3D mode", AppPreferences.getVisualizationMode(activity)?.name.orEmpty()), texts(list))
        // The second child is the store mode row, a SwitchCompat.
        val storeMode = list.getChildAt(1) as SwitchCompat
        assertFalse(storeMode.isChecked)
        storeMode.performClick()
        // Switching store mode on flags the home video help screen.
        assertTrue(AppPreferences.isScreenFlagged(activity, "HOME_SCREEN_VIDEO_ID"))
        // The adapter's current list carries the new value in the row's cachedValue.
        assertTrue(((list.adapter as androidx.recyclerview.widget.ListAdapter<*, *>).currentList[1] as SwitchSetting).cachedValue)

        // rows are equal by type, place and value
        assertEquals(TextValueSetting(2, "3D mode", "FREEZE"), TextValueSetting(2, "3D mode", "FREEZE"))
        assertNotEquals(TextValueSetting(2, "3D mode", "FREEZE"), TextValueSetting(2, "3D mode", "AR"))
        assertNotEquals(TitleSetting(2, "3D mode"), TextValueSetting(2, "3D mode", "FREEZE"))
        // Rows with the same text but a different position are not equal.
        assertNotEquals(TitleSetting(1, "Preferences"), TitleSetting(0, "Preferences"))
    }
}
