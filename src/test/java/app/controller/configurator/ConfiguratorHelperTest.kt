/*
 * Robolectric tests of ConfiguratorHelper and the controller's toolbox, run in a configurator
 * opened through the testsupport helper. The helper's configurationFor* calls build a chooser
 * description with one section per zone or location, and the items* calls then turn it into
 * per-section items, category trees and search items. loadItem, unloadItem and rotateShade change
 * the banner configuration, which the tests read back through its shades, accessories and
 * rotations. The helper's results are reactive streams that the tests wait on with blockingGet,
 * and UI clicks are followed by idle() so posted work has run. activity must be set, by open() or
 * by a test, before any of the getters is read.
 */
package app.controller.configurator

import android.view.View
import android.view.ViewGroup
import app.analytics.AppHolder
import app.controller.configurator.ConfiguratorHelper.PartLoadingInfo
import app.sdk.request.Request
import cart.toolbox.callbacks.ConfigurationToolboxTarget
import com.google.common.base.Optional
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.runtime.PartChooserItem
import com.talrerel.quadenix.core.model.objects.runtime.search.SearchItem
import com.talrerel.quadenix.core.model.objects.runtime.search.SearchItemBasic
import com.talrerel.quadenix.core.model.objects.runtime.search.SearchItemMultiple
import com.talrerel.quadenix.core.model.objects.runtime.search.SearchItemString
import com.talrerel.quadenix.core.model.objects.server.Accessory
import com.talrerel.quadenix.core.model.objects.server.ShadeCategory
import com.talrerel.quadenix.core.services.CoreServices
import com.talrerel.quadenix.core.tools.Pair
import com.talrerel.quadenix.visualization.gdxengine.manager.selection.POISelector
import com.talrerel.quadenix.visualization.gdxengine.scene.parts.loading.PartKind
import com.vendor.suite.android.activities.ConfiguratorActivity
import io.reactivex.Flowable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import testsupport.AppTest
import testsupport.Configurator
import testsupport.Configurator.button
import testsupport.Configurator.idle
import testsupport.Configurator.texts
import java.math.BigDecimal

/** The part choosers' helper, the configurator's actions and its toolbox, in the configurator opened on the Oslo sofa. */
class ConfiguratorHelperTest : AppTest() {
    /**
     * lateinit: reading controller, helper or configuration before open() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: ConfiguratorActivity
    private val controller get() = activity.controller
    private val helper get() = controller.helper
    /**
     * The double bang turns a missing banner configuration into an immediate failure instead of a
     * null passed on into the helper.
     */
    private val configuration get() = controller.bannerConfiguration()!!

    private fun open() {
        activity = Configurator.open().get()
    }

    /**
     * Loading info for the banner configuration's furniture and its single instance, aimed at the
     * STRUCTURE target; the locations only matter to the accessory chooser.
     */
    private fun info(kind: PartKind = PartKind.SHADE, locations: List<Pair<Optional<String>, String>> = emptyList()) =
        PartLoadingInfo(kind, PartLoadingInfo.TargetType.STRUCTURE, configuration.furniture(), listOf(configuration.instanceId()), accessoryLocations = locations)

    /**
     * Theme items carry no part, so their name comes from the theme instead.
     */
    private fun names(items: List<PartChooserItem>) = items.map { if (it.type() == PartChooserItem.PartChooserItemType.THEME_ITEM) it.theme().name() else it.part().name() }

    /**
     * Formats each placed shade as its parent target and its name, for example "Seat: Grey linen".
     */
    private fun shades() = configuration.shades().values().map { "${it.parentTarget().get()}: ${it.name()}" }

    @Test
    fun theToolboxPlacesAShadeOrAThemeAndTheTopBannerRecapsThem() {
        open()
        val content = activity.requireViewById<View>(R.id.content_frame)
        // The banner is the first child of the content's first child.
        val banner = ((content as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0)
        // the sofa's in-app configuration opened the toolbox on its targets; no part yet: no banner
        assertEquals(listOf("* Oslo sofa", "Selection", "Album", "Catalogue", "Replace", "Screenshots", "Seat", "Back", "Themes"), texts(content))
        assertEquals("TARGET_IN_APP_CONFIG", controller.toolboxTarget!!.type)
        assertTrue(controller.isToolboxShown)
        button(content, "Seat").performClick()
        idle()
        // Tapping Seat moves the toolbox from the furniture's own target to config point 1.
        assertEquals("TARGET_CONFIG_POINT" to 1L, controller.toolboxTarget!!.type to controller.toolboxTarget!!.configPointData!!.targetId)
        assertEquals(listOf("Blue velvet", "Grey linen", "Sand linen"), texts(content).takeLast(3))
        button(content, "Sand linen").performClick()
        idle()
        assertEquals(listOf("Seat: Sand linen"), texts(banner))
        assertTrue(texts(content).contains("  Seat: Sand linen (0.0°)"))
        // the banner's category chooser, between the chooser's Velvet and Linen, got the shade through the shade selector
        assertEquals("Sand linen", CoreServices.instance.shadeSelector().selectedShade(ShadeCategory(2, "Linen", null, null))!!.name())
        // a theme puts its shades on the zones in turn; a shade chosen then on its own ends it
        button(content, "Themes").performClick()
        idle()
        assertEquals(listOf("Linen", "Velvet"), texts(content).takeLast(2))
        button(content, "Velvet").performClick()
        idle()
        // Choosing the Velvet theme puts Blue velvet on both zones.
        assertEquals(listOf("Seat: Blue velvet", "Back: Blue velvet"), texts(banner))
        assertEquals("Velvet", configuration.themeInstance().theme()!!.name())
        button(content, "Seat").performClick()
        idle()
        button(content, "Grey linen").performClick()
        idle()
        // Choosing a single shade clears the theme, while the zone it did not touch keeps the
        // theme's shade.
        assertNull(configuration.themeInstance().theme())
        assertEquals(listOf("Seat: Grey linen", "Back: Blue velvet"), shades())
        // closed, the toolbox hides its items; a target it can't load closes it, and is reported
        controller.closeToolbox()
        assertEquals(listOf("Seat", "Back", "Themes"), texts(content).takeLast(3))
        // No configuration has instance 999, so the toolbox cannot load this target; keepSameView
        // is true here.
        controller.openToolbox(ConfigurationToolboxTarget.forConfigPoint(POISelector.ConfigPointData(999, 1), true))
        idle()
        assertFalse(controller.isToolboxShown)
        assertTrue(controller.toolboxTarget!!.keepSameView)
        assertEquals("No configuration 999", ShadowLog.getLogsForTag("CrashReport").last().msg)
    }

    @Test
    fun aRoomOfTheCatalogueReachesTheConfiguratorAsARoom() {
        // Opening with 104 instead of the default furniture gives a configuration flagged as a
        // room.
        activity = Configurator.open(104).get()
        assertTrue(configuration.isRoom)
    }

    @Test
    fun theShadeChooserHasASectionPerZoneWithItsCategoryTreeSearchAndSelection() {
        open()
        // blockingGet waits on the test thread until the helper's stream delivers its result.
        val chooser = helper.configurationForShades(info(), configuration).blockingGet()
        // Sections are numbered from 0 in zone order.
        assertEquals(listOf("Seat" to 0, "Back" to 1), chooser.sections.map { it.title to it.number })
        val results = helper.itemsAsShades(chooser, configuration, Optional.absent(), true).blockingGet()
        val (seat, back) = results.sectionsData
        assertEquals(listOf("Blue velvet", "Grey linen", "Sand linen"), names(seat.items))
        // one root; Fabrics keeps its two sub-categories, in the order of their shades
        val fabrics = seat.categories.single().children.single()
        assertEquals("Fabrics" to listOf("Velvet", "Linen"), fabrics.category!!.name() to fabrics.children.map { it.category!!.name() })
        // categoryWithId looks the Linen category up by its id within the seat's tree.
        assertEquals(listOf("Grey linen", "Sand linen"), names(seat.categories.categoryWithId(2)!!.items))
        // the search panel: tag groups and tags by name, each followed by a separator, then the text
        assertEquals(listOf("Colour: Blue, Grey @0", "Fabric @4", "Material: Natural @6", "Search: @9"), results.searchItems.mapNotNull(::describe))
        assertEquals(6L, helper.itemCountAsShades(chooser, configuration).blockingGet())
        helper.loadItem(seat.items.first { it.part().name() == "Sand linen" }, chooser.sections, configuration, null)
        assertEquals(listOf("Sand linen"), names(helper.selectedShades(chooser, configuration, results.sectionsData)))
        // The selected categories run from the shade's own category up towards the root, so Linen
        // comes before Fabrics.
        assertEquals(listOf("Linen", "Fabrics"), helper.selectedShadeCategories(Optional.absent(), seat).map { it.category!!.name() })
        // A default category is set only for a section that has a selected shade; the back has
        // none, so its default stays null.
        helper.updateDefaultShadeCategoryOf(seat)
        helper.updateDefaultShadeCategoryOf(back)
        assertEquals("Linen", seat.defaultShadeCategory!!.category!!.name())
        assertNull(back.defaultShadeCategory)
        // the Blue tag keeps one shade and one theme
        controller.scene.shadeSearch(chooser.partLoadingInfo).selectTags(0, setOf(3L))
        assertEquals(listOf("Blue velvet"), names(helper.itemsAsShades(chooser, configuration, Optional.absent(), true).blockingGet().sectionsData[0].items))
        val themes = helper.configurationForThemes(info(PartKind.THEME)).blockingGet()
        assertEquals(listOf("Linen", "Velvet"), names(helper.itemsAsTheme(themes).blockingGet().sectionsData.single().items))
        // Themes have a search of their own, so the same tag is selected again there.
        controller.scene.shadeSearch(themes.partLoadingInfo).selectTags(0, setOf(3L))
        assertEquals(1L, helper.itemCountAsThemes(themes).blockingGet())
        // unloaded, the shade leaves the configuration
        helper.unloadItem(PartChooserItem(0, configuration.shades().values().single()))
        assertEquals(emptyList<String>(), shades())
    }

    /**
     * Each kind of search item is rendered with its position; any other kind returns null and is
     * dropped by mapNotNull.
     */
    private fun describe(item: SearchItem): String? = when (item) {
        is SearchItemMultiple -> "${item.category}: ${item.subItems().joinToString { it.tag.name() }} @${item.position}"
        is SearchItemBasic -> "${item.tag.name()} @${item.position}"
        is SearchItemString -> "${item.label} ${item.value}@${item.position}"
        else -> null
    }

    @Test
    fun aShadeTurnsByItsZonesStepAndAnAccessorysPlaceTurnsAQuarter() {
        open()
        val chooser = helper.configurationForShades(info(), configuration).blockingGet()
        val (seat, back) = helper.itemsAsShades(chooser, configuration, Optional.absent(), true).blockingGet().sectionsData
        helper.loadItem(seat.items.first { it.part().name() == "Sand linen" }, chooser.sections, configuration, null)
        helper.loadItem(back.items.first { it.part().name() == "Grey linen" }, chooser.sections, configuration, null)
        val sand = configuration.shades().values().first { it.name() == "Sand linen" }
        helper.rotateShade(seat, configuration.instanceId(), false, null)
        helper.rotateShade(seat, configuration.instanceId(), false, null)
        // Two anticlockwise turns at the seat's step of 15 give 30.
        assertEquals(30f, sand.rotationOffset)
        // clockwise is a step back: 30 - 15 - 15 - 15 = -15
        repeat(3) { helper.rotateShade(seat, configuration.instanceId(), true, null) }
        assertEquals(-15f, sand.rotationOffset)
        // The parts manager keeps the same rotation for the seat's target "1".
        assertEquals(-15f, controller.app.components.partsManager.rotation(configuration, Configuration.FURNITURE_INSTANCE_ID, "1"))
        // the back's step of 90 comes round to 0
        repeat(4) { helper.rotateShade(back, configuration.instanceId(), false, null) }
        assertEquals(0f, configuration.shades().values().first { it.name() == "Grey linen" }.rotationOffset)
        // an accessory's place is turned a quarter, then back
        val accessories = helper.configurationForAccessories(info(PartKind.ACCESSORY, listOf(Pair(Optional.of("left_1"), "Left side"))), configuration).blockingGet()
        // A section wrapper for the single accessory location, built with no items.
        val left = ConfiguratorHelper.ChooserSectionData(accessories, accessories.sections.single(), emptyList())
        // rotateShade on an accessory location toggles the instance's isRotated flag, with 90 then
        // back to not rotated.
        controller.rotateShade(left, configuration.instanceId(), false, null)
        assertTrue(configuration.instanceState(Configuration.FURNITURE_INSTANCE_ID).isRotated)
        assertEquals(90f, controller.app.components.partsManager.rotation(configuration, Configuration.FURNITURE_INSTANCE_ID, null))
        controller.rotateShade(left, configuration.instanceId(), false, null)
        assertFalse(configuration.instanceState(Configuration.FURNITURE_INSTANCE_ID).isRotated)
    }

    @Test
    fun anAccessoryChosenAgainOpensItsEditorAndAFailedRequestIsShown() {
        open()
        val accessories = helper.configurationForAccessories(info(PartKind.ACCESSORY, listOf(Pair(Optional.of("left_1"), "Left side"))), configuration).blockingGet()
        assertEquals(listOf("Left side"), accessories.sections.map { it.title })
        val cushion = Accessory(31, "ACC-31", "Cushion", "Square cushion", null, BigDecimal("29.9"), BigDecimal("0.2"), null, 1, "decor", null, false)
        // For accessories, loadItem takes a list of configurations, here holding only the banner
        // configuration.
        helper.loadItem(PartChooserItem(0, cushion), accessories.sections, listOf(configuration), null)
        val placed = configuration.accessories().values().single()
        assertEquals(listOf("Cushion"), names(helper.selectedAccessories(accessories, configuration, emptyList())))
        // Selecting the placed accessory again records the instance id and the accessory's parent
        // id as the project's selected accessory.
        helper.onItemReSelected(PartChooserItem(0, placed))
        assertEquals(configuration.instanceId() to placed.idAsParent(), AppHolder.appComponent.configuratorState.projectState.selectedAccessoryInfo!!.let { it.first to it.second })
        // a request the scene fails on is shown
        RequestSubscriber(RequestSubscriber.Source(AppHolder.appComponent, { _, _ -> throw IllegalStateException("The scene is closed") }, emptySet()))
            .subscribe(Flowable.just(Request(listOf(configuration.instanceId()))))
        idle()
        assertEquals("The scene is closed", ShadowToast.getTextOfLatestToast())
    }
}
