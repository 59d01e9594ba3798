/*
 * Robolectric tests that open the configurator activity through the testsupport Configurator
 * helper and check what the app's ConfiguratorController hands back to the SDK: settings,
 * viewports, screenshots, links, errors, dialogs and the catalogue and replacement tools. Each
 * test opens a configurator, clicks buttons found by their text, and drains the main looper with
 * idle() or polls with waitFor before it asserts, because most reactions are posted rather than
 * run at once. The controller is a singleton, so its answers follow whichever configurator is open
 * and change once that one is destroyed. The viewport tests rely on viewports() to set the shared
 * width and height before they compute the expected rectangles.
 */
package app.configurator

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AppHolder
import app.controller.error.AppError
import app.core.database.DatabaseProvider
import app.database.query.ColumnValues
import app.datalayer.utils.LoadLevel
import app.errors.HttpErrorException
import app.preferences.AppPreferences
import app.settings.AppSettings
import app.storage.cart.ProjectStorage
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.utils.GdxNativesLoader
import com.google.common.base.Optional
import com.talrerel.quadenix.android.activities.fragments.visualization.ToolRecap
import com.talrerel.quadenix.android.activities.fragments.catalog.CatalogFragment
import com.talrerel.quadenix.android.activities.fragments.catalog.MultiCatalogFragment
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.core.controller.utils.FurnitureNavigator
import com.talrerel.quadenix.core.controller.utils.SubscriptionHelper
import com.talrerel.quadenix.core.datalayer.DataLayer
import com.talrerel.quadenix.core.model.enums.api.ApiMode
import com.talrerel.quadenix.core.model.enums.enums_3d.Mode3d
import com.talrerel.quadenix.core.model.objects.runtime.Project
import com.vendor.android.sdk.core.SdkStorage
import com.vendor.suite.ar.sensor.DeviceSensors
import com.vendor.suite.ar.sensor.SensorListener
import com.vendor.suite.android.activities.ConfiguratorActivity
import com.vendor.suite.core.controller.controllers.configurator.managers.Dialogs
import com.vendor.suite.core.controller.controllers.quote.QuoteController.QuoteStyle
import com.vendor.suite.core.tools.interfaces.Action0
import com.vendor.suite.visualization.gdxengine.manager.configuration.ConfigurationMode
import com.vendor.suite.visualization.gdxengine.manager.configuration.ConfigurationMode.PoiDisplay
import com.vendor.suite.visualization.gdxengine.manager.configuration.ConfigurationMode.ToolbarDisplay
import io.reactivex.functions.Consumer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast
import sdk.preferences.Preferences
import testsupport.AppTest
import testsupport.Catalogue
import testsupport.Configurator
import testsupport.Configurator.button
import testsupport.Configurator.idle
import testsupport.Configurator.texts
import testsupport.waitFor
import java.io.File
import java.math.BigDecimal
import kotlin.math.max
import kotlin.math.min

/** The app's side of the configurator SDK, with the configurator opened from the main activity. */
class ConfiguratorTest : AppTest() {
    /**
     * A getter rather than a stored value, so each read gets the application Robolectric set up
     * for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read on each access; its answers, such as readiness and the viewports, depend on the
     * configurator that is open at that moment.
     */
    private val controller get() = ConfiguratorController.instance()

    /**
     * Runs after every test and removes the preference keys that tests here may write, so a later
     * test reads the defaults from resources again.
     */
    @After
    fun settings() = listOf("STORE_MODE", "CONFIGURATOR_INITIAL_ZOOM", "VISUALIZATION_MODE").forEach(Preferences.instance::remove)

    @Test
    fun displayIn3dLaunchesTheConfiguratorWhichTheControllerTracks() {
        val link = Uri.parse("https://www.example.com/app/furniture/101")
        // The link becomes the main activity's data, and the test checks that the configurator
        // receives the same Uri.
        val configurator = Configurator.open(link = link)
        // the link that opened the main activity goes on to the configurator
        assertEquals(link, configurator.get().intent.data)
        // Once the configurator is open the controller reports it ready, and leaving is allowed
        // while no AR panel holds the user.
        assertTrue(controller.isConfiguratorReady())
        assertTrue(controller.canLeaveConfigurator())
        // with the AR panel's auto-close box unticked, leaving waits for the panel's completion task
        val ar = configurator.get().configurator.arLoading.views
        ar.container!!.visibility = View.VISIBLE
        ar.autoCloseCheckBox!!.isChecked = false
        // A visible AR container with its auto-close box unticked is enough to make
        // canLeaveConfigurator return false.
        assertFalse(controller.canLeaveConfigurator())
        // Draining the looper runs the panel's pending completion task, which hides the container.
        idle()
        assertEquals(View.GONE, ar.container!!.visibility)
        // Destroying the activity is what clears readiness, after which leaving is allowed again.
        configurator.pause().stop().destroy()
        assertFalse(controller.isConfiguratorReady())
        assertTrue(controller.canLeaveConfigurator())
    }

    @Test
    fun theSdkReadsTheAppsSettingsFromItsResourcesAndStore() {
        // These four values come from the app's resources and stay fixed; of them, only the 3D
        // mode is later overridden by a stored preference.
        assertEquals(ApiMode.HOME_BY_ME, controller.getApiMode())
        assertEquals(QuoteStyle.SPI_PROJECT, controller.getQuoteStyle())
        assertEquals(LoadLevel.ALL, controller.getDownloadMode())
        assertEquals(Mode3d.VIEWER, controller.getMode3d())
        // A visualization mode stored in the app preferences takes precedence over the resource
        // value.
        AppPreferences.setVisualizationMode(app, Mode3d.FREEZE)
        assertEquals(Mode3d.FREEZE, controller.getMode3d())
        assertEquals(ConfigurationMode(PoiDisplay.ALL_POI, ToolbarDisplay.CIRCLE_ARC), controller.getConfigurationDisplayRes())
        assertEquals(ConfigurationMode(PoiDisplay.ONLY_ADD_POI, ToolbarDisplay.HORIZONTAL), controller.getModularConfigurationDisplayRes())
        // associateWith calls getBooleanPreference for every Flag constant, so a constant the
        // controller can't answer fails here, before the six chosen flags are compared.
        val flags = AppSettings.Flag.values().associateWith(controller::getBooleanPreference)
        assertEquals(listOf(true, true, false, true, false, false), listOf(
            AppSettings.Flag.ENABLE_CONFIGURATOR_BANNER_RECAP, AppSettings.Flag.IS_A_SMARTPHONE,
            AppSettings.Flag.ENABLE_CONFIGURATOR_PRICE_DETAILS_POPUP, AppSettings.Flag.ENABLE_INTERNAL_SCREENSHOTS,
            AppSettings.Flag.ENABLE_STORE_MODE, AppSettings.Flag.NEEDS_VUFORIA_DATA
        ).map(flags::getValue))
        // Store mode reads false from resources above, and a stored true under the STORE_MODE key
        // overrides it.
        Preferences.instance.setBoolean(app, "STORE_MODE", true)
        assertTrue(controller.getBooleanPreference(AppSettings.Flag.ENABLE_STORE_MODE))
        // Colours are compared as libGDX Color values parsed from hex RRGGBBAA text.
        assertEquals(Color.valueOf("E0A030FF"), controller.getColorPreference(AppSettings.Appearance.SELECTION))
        assertEquals(Color.valueOf("2E7D32FF"), controller.getColorPreference(AppSettings.Appearance.POIC_ADD_BACK))
        // numbers: resources, the float's decimal text, the platform's, settings with their defaults
        assertEquals(BigDecimal("0.1"), controller.getNumberPreference(AppSettings.Value.CONFIGURATOR_SELECTION_EFFECT_SCALE))
        assertEquals(BigDecimal(30), controller.getNumberPreference(AppSettings.Value.CAMERA_INITIAL_VIEW_ANGLE_HORIZONTAL))
        assertEquals(BigDecimal(app.resources.getInteger(android.R.integer.config_longAnimTime)), controller.getNumberPreference(AppSettings.Value.CONFIGURATOR_TOOLBOX_ANIM_DURATION))
        assertEquals(BigDecimal(1024), controller.getNumberPreference(AppSettings.Value.SCREENSHOTATOR_SIZE_WIDTH))
        // compareTo is used because BigDecimal.equals also compares scale: BigDecimal("1") and
        // BigDecimal("1.0") are equal by compareTo but not by equals.
        assertEquals(0, BigDecimal.ONE.compareTo(controller.getNumberPreference(AppSettings.Value.CAMERA_INITIAL_POSITION_FACTOR)))
        Preferences.instance.setFloat(app, "CONFIGURATOR_INITIAL_ZOOM", 1.5f)
        // After a float is stored under CONFIGURATOR_INITIAL_ZOOM, the factor is that value
        // instead of the default of one.
        assertEquals(BigDecimal("1.5"), controller.getNumberPreference(AppSettings.Value.CAMERA_INITIAL_POSITION_FACTOR))
    }

    /**
     * Set by viewports() from the graphics backend and read by the viewport tests' expected
     * rectangles; both stay zero until viewports() has run.
     */
    private var width = 0f
    private var height = 0f

    /** The viewports as the controller fills them, on the size of the configurator's 3D view; none once it is closed. */
    private fun viewports(): List<Rectangle> {
        val configurator = Configurator.open()
        width = Gdx.graphics.width.toFloat()
        height = Gdx.graphics.height.toFloat()
        assertTrue(width > 0 && height > 0)
        // fillAvailableViewPort writes into the three rectangles it is given; the tests
        // destructure them in this order as free, chooser and info.
        val filled = List(3) { Rectangle() }.also { controller.fillAvailableViewPort(it[0], it[1], it[2]) }
        configurator.pause().stop().destroy()
        // After the configurator is destroyed, the call leaves fresh rectangles at their all-zero
        // defaults, which is what the comparison on the next line checks.
        val untouched = List(3) { Rectangle() }.also { controller.fillAvailableViewPort(it[0], it[1], it[2]) }
        assertEquals(List(3) { Rectangle() }, untouched)
        return filled
    }

    /**
     * The number is only a lookup key for a dimension resource, and the result is that resource's
     * pixel offset. getValue throws NoSuchElementException for any other key, so a new dimension
     * needs an entry in the map.
     */
    private fun px(dp: Int) = app.resources.getDimensionPixelOffset(
        mapOf(56 to R.dimen.visualization_top_bar_height, 48 to R.dimen.visualization_top_bar_recap_banner_height, 100 to R.dimen.popup_detail_photo_size,
            240 to R.dimen.part_chooser_height, 360 to R.dimen.part_chooser_multiple_columns_width).getValue(dp)
    ).toFloat()

    @Test
    fun theFree3dViewportsOfTheBottomLayoutLeaveTheNavigationBarAndTheChooserBelow() {
        val (free, chooser, info) = viewports()
        val density = app.resources.displayMetrics.density
        // The bar is 80 dp truncated to whole pixels; for example, a density of 1.5 gives 120.
        val bar = (80 * density).toInt().toFloat()
        // The top bar and recap banner heights are taken off the height of every viewport.
        val top = px(56) + px(48)
        // The info viewport's offset is the photo size plus 12 dp, truncated to whole pixels.
        val padding = px(100) + (12 * density).toInt()
        // max(0f, …) clamps the height, so a screen shorter than the top bars plus the bottom bar
        // gives zero instead of a negative height.
        assertEquals(Rectangle(0f, bar, width, max(0f, height - top - bar)), free)
        // The chooser's offset and the height it takes off are both the chooser height scaled by
        // 1.2.
        assertEquals(Rectangle(0f, px(240) * 1.2f, width, max(0f, height - top - px(240) * 1.2f)), chooser)
        // min(height, padding) keeps the info viewport's y inside the screen, even when the
        // padding is larger than the screen.
        assertEquals(Rectangle(0f, min(height, padding), width, max(0f, height - top - padding)), info)
    }

    /**
     * With the landscape qualifier, the side layout is used instead of the bottom one.
     */
    @Test
    @Config(qualifiers = "land")
    fun theFree3dViewportsOfTheSideLayoutLeaveTheNavigationBarsAndTheChooserBeside() {
        val (free, chooser, info) = viewports()
        val bar = (80 * app.resources.displayMetrics.density).toInt().toFloat()
        val top = px(56) + px(48)
        // the shades' chooser has two columns: the wide chooser
        assertEquals(Rectangle(min(width, bar), 0f, max(0f, width - 2 * bar), max(0f, height - top)), free)
        // The chooser viewport keeps the width left after the wide chooser scaled by 1.2, clamped
        // at zero.
        assertEquals(Rectangle(0f, 0f, max(0f, width - px(360) * 1.2f), max(0f, height - top)), chooser)
        // Only the horizontal extents are compared, since the info viewport's height and y are not
        // checked in this layout.
        assertEquals(free.x to free.width, info.x to info.width)
    }

    @Test
    fun screenshotsLinksSensorsErrorsMessagesAndDialogsGoThroughTheController() {
        val configurator = Configurator.open()
        // Pixmap relies on libGDX's native code, so the natives are loaded before the pixmap is
        // created.
        GdxNativesLoader.load()
        val pixmap = Pixmap(4, 2, Pixmap.Format.RGBA8888).apply {
            setColor(Color.RED)
            fill()
        }
        // The session name becomes a subdirectory of the screenshots directory, and the given name
        // gets a .png extension.
        val shot = controller.storeScreenshot(pixmap, Optional.of("session"), "first", false)
        assertEquals(File(SdkStorage.getScreenshotsDirectory(app), "session/first.png"), shot)
        // Only the first eight bytes are compared, so the check does not depend on how the rest of
        // the image is encoded.
        assertArrayEquals(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10), shot.readBytes().copyOf(8))
        assertEquals(setOf(shot.path), ShadowMediaScannerConnection.getSavedPaths())
        // With no session, the file goes straight into the screenshots directory.
        assertEquals(SdkStorage.getScreenshotsDirectory(app), controller.storeScreenshot(pixmap, Optional.absent(), "second", true).parentFile)
        // a link opens in the browser
        assertTrue(controller.openUrl("https://www.example.com/"))
        // nextStartedActivity removes the intent it returns, so later checks see only intents
        // started after this one.
        assertEquals(Intent.ACTION_VIEW, shadowOf(configurator.get()).nextStartedActivity.action)
        // The listener's body is empty because the test only checks that a ROTATION request
        // produces a DeviceSensors instance.
        assertTrue(controller.createSensors(object : SensorListener {
            override fun onSensorChanged(type: SensorListener.SensorType, values: FloatArray) {}
        }, SensorListener.SensorType.ROTATION) is DeviceSensors)
        // an error shows in the configurator; a throwable goes to the crash reporter with the lines logged before it
        controller.logError(AppError("The server can't be reached"))
        assertEquals("The server can't be reached", ShadowToast.getTextOfLatestToast())
        controller.addLogForNextCrash(listOf("opened 101"))
        controller.logError(IllegalStateException("boom"), false)
        // single() counts every entry under the crash reporter's tag, so it also shows that the
        // earlier AppError was shown as a toast without being sent there.
        val crash = ShadowLog.getLogsForTag("Crashlytics").single()
        assertEquals("opened 101" to "boom", crash.msg to crash.throwable.message)
        // one message in 4 s
        controller.displayInformativeMessage("Saved", false)
        controller.displayInformativeMessage("Saved again", true)
        // Both messages are posted, and the drained queue leaves the first as the latest toast,
        // because the second comes within the window.
        idle()
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        // the SDK's dialogs
        controller.displayDialog(Dialogs.DialogType.LOADING, Optional.absent(), true)
        val loading = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(loading.isShowing)
        controller.hideDialog(Dialogs.DialogType.LOADING)
        assertFalse(loading.isShowing)
        var acknowledged = false
        controller.displayDialog(Dialogs.DialogType.INFORMATION, Optional.of(Action0 { acknowledged = true }), true)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(acknowledged)
    }

    /** The app's catalogue shown in the configurator's tool frame, and the furniture of its tab's grid, by name. */
    private fun tool(activity: ConfiguratorActivity) = activity.supportFragmentManager.fragments.filterIsInstance<MultiCatalogFragment>().singleOrNull()

    /**
     * A RecyclerView only binds children after it has been measured and laid out, so it is given
     * an exact 1080 by 4000 pixel size before its children are read.
     */
    private fun laidOut(recycler: RecyclerView) = recycler.apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
    }

    /**
     * This walks two nested fragment managers, from the tool to its catalogue fragment and then to
     * that fragment's inner container, and returns the inner fragment's view.
     */
    private fun tab(activity: ConfiguratorActivity) = (tool(activity)!!.childFragmentManager.findFragmentById(R.id.fragment_multi_catalog_container) as CatalogFragment)
        .childFragmentManager.findFragmentById(R.id.fragment_catalog_container)!!.requireView()

    private fun grid(activity: ConfiguratorActivity, shown: String): Map<String, View> {
        val grid = { laidOut(tab(activity).requireViewById(R.id.fragment_furniture_recycler)) }
        // runCatching turns views that are missing while the tab loads into false, so waitFor
        // keeps polling until a child shows the given name.
        waitFor(shown) { runCatching { grid().run { (0 until childCount).any { getChildAt(it).requireViewById<TextView>(R.id.item_category_child_name).text == shown } } }.getOrDefault(false) }
        // associateBy keys each bound child by its name text; if two children share a name, the
        // later one wins.
        return grid().let { (0 until it.childCount).map(it::getChildAt) }.associateBy { it.requireViewById<TextView>(R.id.item_category_child_name).text.toString() }
    }

    @Test
    fun theCatalogueToolPutsTheFurnitureChosenBesideTheFirstAndBackWalksUpThenClosesIt() {
        val configurator = Configurator.open()
        val activity = configurator.get()
        val content = activity.requireViewById<View>(R.id.content_frame)
        button(content, "Catalogue").performClick()
        idle()
        // the sofa's collection first; the catalogue's tab, where a furniture tapped shows its datasheet, without its 3D button
        assertEquals(listOf("Oslo sofa", "Oslo corner sofa"), grid(activity, "Oslo corner sofa").keys.toList())
        // This switches the tool from the furniture's collection to the catalogue's own tab.
        tool(activity)!!.requireView().requireViewById<View>(R.id.fragment_multi_catalog_catalog).performClick()
        idle()
        grid(activity, "Bergen armchair").getValue("Bergen armchair").performClick()
        waitFor("the datasheet") { runCatching { "Favourites" in texts(laidOut(tab(activity).requireViewById(R.id.fragment_description_recycler))) }.getOrDefault(false) }
        assertTrue(texts(tab(activity)).containsAll(listOf("Bergen armchair", "Favourites")))
        assertFalse(texts(tab(activity)).contains("Display in 3D"))
        // Back from the datasheet returns to the grid, where the armchair's 3D button is reached
        // instead.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        grid(activity, "Bergen armchair").getValue("Bergen armchair").requireViewById<View>(R.id.item_category_child_visualize).performClick()
        // Robolectric only records the started intent, so it is handed to the configurator as a
        // new intent by hand.
        configurator.newIntent(shadowOf(activity).nextStartedActivity)
        // The leading "* " marks the selected configuration's line in the content texts.
        waitFor("the armchair in the scene") { texts(content).size > 1 && texts(content)[1] == "* Bergen armchair" }
        assertEquals(listOf("Oslo sofa", "* Bergen armchair"), texts(content).take(2))
        // At the catalogue's root, back closes the tool instead of finishing the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(null, tool(activity))
        assertFalse(activity.isFinishing)
        // the tab bar's close button closes it too
        button(content, "Catalogue").performClick()
        idle()
        // The close button must be visible before it is clicked, so the visibility check runs
        // inside apply.
        tool(activity)!!.requireView().requireViewById<View>(R.id.fragment_multi_catalog_close).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        idle()
        assertEquals(null, tool(activity))
    }

    @Test
    fun theReplacementPutsTheFurnitureChosenInThePlaceOfTheSelectedConfiguration() {
        val configurator = Configurator.open()
        val activity = configurator.get()
        val content = activity.requireViewById<View>(R.id.content_frame)
        button(content, "Replace").performClick()
        idle()
        // the sofa's collection, the sofa selected
        assertEquals(listOf(true, false), grid(activity, "Oslo corner sofa").let { listOf(it.getValue("Oslo sofa"), it.getValue("Oslo corner sofa")) }.map(View::isActivated))
        grid(activity, "Oslo corner sofa").getValue("Oslo corner sofa").performClick()
        // As in the catalogue test, the recorded intent is forwarded to the configurator by hand.
        configurator.newIntent(shadowOf(activity).nextStartedActivity)
        // in the scene, selected
        waitFor("the corner sofa in the scene") { texts(content).first() == "* Oslo corner sofa" }
        // The project ends with a single configuration, so the new furniture took the sofa's place
        // rather than being added.
        assertEquals(listOf("Oslo corner sofa"), AppHolder.appComponent.configuratorState.projectState.project.basicConfigurations().map { it.furniture().name() })
        // at the collection's root, the bottom bar's Close closes the tool; the configurator stays on its project
        button(tool(activity)!!.requireView(), "Close").performClick()
        idle()
        assertEquals(null, tool(activity))
        assertEquals("* Oslo corner sofa", texts(content).first())
    }

    @Test
    fun theConfiguratorTurnsWithItsToolAndPartsAndClosesWithItsChooserOpen() {
        val configurator = Configurator.open()
        // A local function rather than a value, because recreate() replaces the activity and the
        // content view with it.
        fun content() = configurator.get().requireViewById<View>(R.id.content_frame)
        button(content(), "Seat").performClick()
        idle()
        button(content(), "Sand linen").performClick()
        idle()
        button(content(), "Selection").performClick()
        idle()
        // turned: the recap and Seat's chooser show again in their frames, and the project keeps the shade placed
        configurator.recreate()
        idle()
        // The recap fragment must be restored, and its view must also be attached to a parent
        // again.
        assertTrue(configurator.get().supportFragmentManager.fragments.filterIsInstance<ToolRecap>().single().view?.parent != null)
        // The text list is passed as the assertion's message, so a failure prints what was
        // actually shown.
        assertTrue(texts(content()).toString(), texts(content()).containsAll(listOf("* Oslo sofa", "  Seat: Sand linen (0.0°)", "Blue velvet", "Grey linen")))
        // closed with a part chooser open
        configurator.pause().stop().destroy()
        assertFalse(controller.isConfiguratorReady())
    }

    @Test
    fun theRequestLoadsUnderTheLoadingDialogAndBackClosesThePanelsThenLeavesWhenTheAppLetsIt() {
        // The helper has already waited for the configurator to load, so the latest dialog exists
        // but is no longer showing.
        val activity = Configurator.open().get()
        val loading = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(loading != null && !loading.isShowing)
        // Every back press drains the looper, so the fragment pops and panel changes have happened
        // before the next assertion.
        fun back() = activity.onBackPressedDispatcher.onBackPressed().also { idle() }
        button(activity.requireViewById(R.id.content_frame), "Screenshots").performClick()
        idle()
        // The first back pops the Screenshots panel, leaving the back stack empty and the activity
        // still open.
        back()
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
        assertFalse(activity.isFinishing)
        // the AR loading panel, its auto-close box unticked, keeps the user until it is ticked
        val ar = activity.configurator.arLoading.views
        ar.container!!.visibility = View.VISIBLE
        ar.autoCloseCheckBox!!.isChecked = false
        // With the box unticked, back only hides the AR panel and keeps the activity.
        back()
        assertEquals(View.GONE, ar.container!!.visibility)
        assertFalse(activity.isFinishing)
        // With the box ticked, back is no longer held by the panel and finishes the activity.
        ar.autoCloseCheckBox!!.isChecked = true
        back()
        assertTrue(activity.isFinishing)
    }

    @Test
    @Config(qualifiers = "land")
    fun theChooserStandsBesideThe3dViewInTheRoomTheAppsViewportLeaves() {
        val activity = Configurator.open().get()
        button(activity.requireViewById(R.id.content_frame), "Seat").performClick()
        idle()
        // Only the chooser rectangle, the second argument, is kept; the other two are throwaway
        // rectangles.
        val opened = Rectangle().also { controller.fillAvailableViewPort(Rectangle(), it, Rectangle()) }
        val chooser = activity.requireViewById<View>(R.id.configurator_chooser)
        // The chooser's width equals the room on the right of the chooser viewport, which is the
        // graphics width minus x and minus width.
        assertEquals((Gdx.graphics.width - opened.x - opened.width).toInt(), chooser.width)
        val scene = button(activity.requireViewById(R.id.content_frame), "* Oslo sofa").parent as View
        // getLocationOnScreen fills an (x, y) pair; only x is kept for each view.
        val (sceneAt, chooserAt) = listOf(scene, chooser).map { IntArray(2).also(it::getLocationOnScreen)[0] }
        assertTrue(chooserAt >= sceneAt + scene.width)
    }

    @Test
    fun aProjectsConfigurationIsSelectedByItsLineAndAMissingModelIsReported() {
        // The block seeds the database before the configurator opens, and its last expression, the
        // saved project's id, becomes the block's result.
        val activity = Configurator.open(null) {
            // the armchair's model is not on the server
            DatabaseProvider.database().insert("documents", ColumnValues().apply {
                put("fileable_type", "furniture")
                put("fileable_id", 103L)
                put("file_type", "model")
                put("url", Catalogue.server.url + "models/missing.obj")
                put("directory", "models")
                put("downloaded", false)
                put("ignored", false)
            })
            val project = Project()
            listOf(101L, 103L).forEach { id ->
                FurnitureNavigator.loadFurniture(id, Optional.absent(), SubscriptionHelper(), Consumer { project.addConfiguration(it) }, Consumer { throw it })
                idle()
            }
            DataLayer.projectStorage().save(project, null, ProjectStorage.SaveOptions()).id()
        }.get()
        // Only one object reaches the scene, because the second model could not be downloaded.
        assertEquals(1, activity.scene3D.objects.size)
        // The failed download reaches the crash reporter's log tag as an HttpErrorException.
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").any { it.throwable is HttpErrorException })
        // none selected: no targets; the sofa's line tapped selects it
        val content = activity.requireViewById<View>(R.id.content_frame)
        assertEquals(listOf("Oslo sofa", "Bergen armchair", "Selection"), texts(content).take(3))
        button(content, "Oslo sofa").performClick()
        idle()
        assertEquals(listOf("* Oslo sofa", "Bergen armchair", "Selection"), texts(content).take(3))
        // Selecting the sofa's line puts its targets at the end of the content.
        assertEquals(listOf("Seat", "Back", "Themes"), texts(content).takeLast(3))
    }

    @Test
    fun theSwitchTablesGiveEachConstantItsOwnCase() {
        // Each table maps an enum ordinal to a case number. Sorted values equal to 1..N mean every
        // constant has its own case, with no gaps and no repeats; for example, the 72 Flag
        // constants must give exactly 1 to 72.
        assertEquals((1..72).toList(), AppSettings.Flag.values().map { ConfiguratorEnumSwitchMaps.`$SwitchMap$app$settings$AppSettings$Flag`[it.ordinal] }.sorted())
        assertEquals((1..15).toList(), AppSettings.Value.values().map { ConfiguratorEnumSwitchMaps.`$SwitchMap$app$settings$AppSettings$Value`[it.ordinal] }.sorted())
        assertEquals((1..10).toList(), AppSettings.Appearance.values().map { ConfiguratorEnumSwitchMaps.`$SwitchMap$app$settings$AppSettings$Appearance`[it.ordinal] }.sorted())
        // Entries of zero mean a string with no case, so they are dropped, and the remaining 82
        // must be the distinct numbers 1 to 82.
        assertEquals((1..82).toList(), StringsSwitchMap.stringsOrdinals.filter { it != 0 }.sorted())
    }
}
