/*
 * Tests the configurator's screenshot tool panel. A Screenshots button opens
 * ScreenshotatorFragment, whose buttons each run one scenario that writes into a folder named
 * after it under the SDK's screenshots directory. The first test picks a shade so the
 * configuration has one possibility, and writes a screenshotator.txt script naming two scenarios.
 * It runs that script from the panel, then turns detailed reports on and presses every scenario
 * button, checking the folders and some report lines. The second test removes the project's
 * furniture, then checks that the script button is disabled and that two photo buttons write
 * nothing.
 */
package com.talrerel.quadenix.android.activities.fragments

import android.graphics.BitmapFactory
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import app.analytics.AppHolder
import com.talrerel.quadenix.android.optimumambiance.R
import com.vendor.android.sdk.core.SdkStorage
import com.vendor.suite.android.activities.ConfiguratorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import sdk.preferences.Preferences
import testsupport.AppTest
import testsupport.Configurator
import testsupport.Configurator.button
import testsupport.Configurator.idle
import java.io.File

class ScreenshotatorFragmentTest : AppTest() {
    /**
     * Presses the button labelled Screenshots, idles, and returns the view of the one
     * ScreenshotatorFragment that must be attached. single fails if there are none or several.
     */
    private fun panel(activity: ConfiguratorActivity): View {
        button(activity.window.decorView, "Screenshots").performClick()
        idle()
        return activity.supportFragmentManager.fragments.filterIsInstance<ScreenshotatorFragment>().single().requireView()
    }

    /**
     * The folder for one scenario's output, named after the scenario, inside the SDK screenshots
     * directory.
     */
    private fun folder(activity: ConfiguratorActivity, name: String) = File(SdkStorage.getScreenshotsDirectory(activity), name)

    @Test
    fun eachButtonRunsItsScenarioOnTheCollectionAndAScriptRunsThoseItNames() {
        val activity = Configurator.open().get()
        // a shade chosen: the configuration's one possibility
        button(activity.window.decorView, "Seat").performClick()
        idle()
        button(activity.window.decorView, "Sand linen").performClick()
        idle()
        // A script of one scenario name per line, written to the app's external files directory
        // before the panel is opened.
        activity.getExternalFilesDir(null)!!.resolve("screenshotator.txt").writeText("photoFurnitureCurrent\nexportProject\n")
        val panel = panel(activity)
        val configuration = AppHolder.appComponent.configuratorState.projectState.project.allConfigurations().single()
        // Output files are named by the configuration's instance id and name, joined with an
        // underscore.
        val name = "${configuration.instanceId()}_${configuration.name()}"

        // the script: the scenarios it names
        panel.requireViewById<View>(R.id.screenshotator_tools_from_file).performClick()
        // The first scenario the script names writes the furniture's photo, 1024 × 768 px, as a
        // PNG named after the configuration.
        val photo = BitmapFactory.decodeFile(File(folder(activity, "photoFurnitureCurrent"), "$name.png").path)
        assertEquals(listOf(1024, 768), listOf(photo.width, photo.height))
        // The second writes project.obj. Only its first line and the start of its first vertex
        // line are compared. Two substringBeforeLast calls drop the vertex line's last two
        // coordinates, so "v 0.0 y z" becomes "v 0.0".
        assertEquals(listOf("o object0", "v 0.0"), File(folder(activity, "exportProject"), "project.obj").readLines().let { listOf(it[0], it[1].substringBeforeLast(" ").substringBeforeLast(" ")) })
        // A scenario the script does not name leaves no folder.
        assertFalse(folder(activity, "reportEcolix").exists())

        // the detailed reports switch is kept in the settings, and the reports follow it
        panel.requireViewById<SwitchCompat>(R.id.screenshotator_report_detailed).performClick()
        // Clicking the switch stores its state under DETAILED_REPORTS in the preferences.
        assertTrue(Preferences.instance.getBoolean(activity, ScreenshotatorScenarios.DETAILED_REPORTS))
        val buttons = mapOf(
            R.id.screenshotator_report_possibilities_all to "reportPossibilities", R.id.screenshotator_report_furniture_all to "reportFurniture",
            R.id.screenshotator_report_ecolix to "reportEcolix", R.id.screenshotator_report_dimensions_all to "reportDimensions",
            R.id.screenshotator_export_models_all to "exportModelsAll", R.id.screenshotator_export_models_current to "exportModelsCurrent",
            R.id.screenshotator_export_models_accessories_all to "exportModelsAccessoriesAll", R.id.screenshotator_export_models_accessories_current to "exportModelsAccessoriesCurrent",
            R.id.screenshotator_export_models_first_accessories_all to "exportModelsFirstAccessoriesAll", R.id.screenshotator_export_models_first_accessories_current to "exportModelsFirstAccessoriesCurrent",
            R.id.screenshotator_export_models_possibilities_all to "exportModelsPossibilitiesAll", R.id.screenshotator_export_models_possibilities_current to "exportModelsPossibilitiesCurrent",
            R.id.screenshotator_export_project_current to "exportProject",
            R.id.screenshotator_photo_accessories_all to "photoAccessoriesAll", R.id.screenshotator_photo_accessories_current to "photoAccessoriesCurrent",
            R.id.screenshotator_photo_first_accessories_all to "photoFirstAccessoriesAll", R.id.screenshotator_photo_first_accessories_current to "photoFirstAccessoriesCurrent",
            R.id.screenshotator_photo_furniture_all to "photoFurnitureAll", R.id.screenshotator_photo_furniture_current to "photoFurnitureCurrent",
            R.id.screenshotator_photo_possibilities_all to "photoPossibilitiesAll", R.id.screenshotator_photo_possibilities_current to "photoPossibilitiesCurrent",
            R.id.screenshotator_photo_themes_all to "photoThemesAll", R.id.screenshotator_photo_themes_current to "photoThemesCurrent"
        )
        // The folder is checked right after each click, with no idle between, so each scenario's
        // output must exist once the click returns.
        buttons.forEach { (id, scenario) ->
            panel.requireViewById<View>(id).performClick()
            assertTrue(scenario, folder(activity, scenario).isDirectory)
        }
        // the reports, detailed: the parts' count, names; the possibility's photo
        assertEquals(listOf("$name;SOF-101;2100 mm x 850 mm x 950 mm;1"), File(folder(activity, "reportDimensions"), "reportDimensions.csv").readLines())
        assertEquals(listOf("$name;LIN-01;Sand linen"), File(folder(activity, "reportPossibilities"), "reportPossibilities.csv").readLines())
        // Possibility photos are named from the configuration, the part and the possibility's
        // reference.
        assertTrue(File(folder(activity, "photoPossibilitiesAll"), "${name}_Seat_LIN-01.png").isFile)
    }

    @Test
    fun anEmptyCollectionStartsNothingAndWithoutScriptFromFileIsOff() {
        val activity = Configurator.open().get()
        val panel = panel(activity)
        // the furniture taken out of the project
        AppHolder.appComponent.configuratorState.projectState.project.run { removeConfiguration(allConfigurations().single().instanceId()) }
        // With no configuration left, the from-file button is disabled.
        assertFalse(panel.requireViewById<View>(R.id.screenshotator_tools_from_file).isEnabled)
        panel.requireViewById<View>(R.id.screenshotator_photo_furniture_all).performClick()
        panel.requireViewById<View>(R.id.screenshotator_photo_possibilities_all).performClick()
        // Neither photo scenario created any folder, so the screenshots directory stays empty.
        assertEquals(emptyList<String>(), SdkStorage.getScreenshotsDirectory(activity).list()!!.toList())
    }
}
