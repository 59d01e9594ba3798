/*
 * Robolectric test of the configurator's item choosers. It opens the configurator, taps Seat,
 * checks that the shades chooser shows its loading layout while the opening animates, and then
 * shows the items. It then chooses a shade and checks the configuration's shades. After that it
 * applies another shade through the controller and refreshes with the configurator state paused
 * and unpaused. It opens the themes chooser and finally swaps in an accessories chooser loaded
 * with a single place. Helpers find a chooser fragment by type and turn its rows into text, so
 * lists can be compared.
 */
package com.talrerel.quadenix.android.activities.fragments.visualization

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AppHolder
import app.controller.configurator.ConfiguratorHelper.PartLoadingInfo
import com.google.common.base.Optional
import com.talrerel.quadenix.android.activities.controllers.ChooserControllerImpl
import com.talrerel.quadenix.android.activities.fragments.visualization.choosers.navigation.content.ChooserBase
import com.talrerel.quadenix.android.activities.fragments.visualization.choosers.navigation.content.leaf.ChooserItemsAccessories
import com.talrerel.quadenix.android.activities.fragments.visualization.choosers.navigation.content.leaf.ChooserItemsShades
import com.talrerel.quadenix.android.activities.fragments.visualization.choosers.navigation.content.leaf.ChooserItemsThemes
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase.CatalogVisualization
import com.talrerel.quadenix.android.navigation.chooser.item.NavigationItem
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.runtimeObjects.navigation.choosers.ChooserNavigationItem.ContentType
import com.talrerel.quadenix.core.tools.Pair
import com.talrerel.quadenix.visualization.gdxengine.scene.parts.loading.PartKind
import com.vendor.suite.android.activities.ConfiguratorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import testsupport.AppTest
import testsupport.Configurator
import testsupport.Configurator.button
import testsupport.Configurator.idle
import testsupport.Configurator.texts
import java.time.Duration

class ChooserItemsTest : AppTest() {
    /**
     * Assigned at the start of the test. The getters below need it.
     */
    private lateinit var activity: ConfiguratorActivity
    private val content get() = activity.requireViewById<View>(R.id.content_frame)
    private val configuration get() = activity.controller.bannerConfiguration()!!

    /**
     * Fails unless exactly one fragment of that chooser type is attached.
     */
    private inline fun <reified T : ChooserBase> chooser() = activity.supportFragmentManager.fragments.filterIsInstance<T>().single()

    private fun ChooserBase.recycler() = requireView().requireViewById<RecyclerView>(R.id.fragment_part_chooser_recycler)

    /** The names of the items, the chosen ones marked. */
    private fun ChooserBase.items() = recycler().let { recycler ->
        (0 until recycler.childCount).map { recycler.getChildAt(it) }.map { row ->
            val name = row.requireViewById<TextView>(R.id.item_part_chooser_title)
            // A chosen row's background is the chosen colour and it reads as "[name]". Any other
            // row reads as its name followed by its title alpha, for example "Blue velvet 0.5".
            if ((row.background as? ColorDrawable)?.color == this@ChooserItemsTest.activity.getColor(R.color.part_chooser_chosen)) "[${name.text}]" else "${name.text} ${name.alpha}"
        }
    }

    @Test
    fun aChooserShowsItsSectionsOnceOpenedAndPlacesTheItemChosen() {
        activity = Configurator.open().get()
        button(content, "Seat").performClick()
        // opening, animated: loading, and the items only once the opening ends
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val shades = chooser<ChooserItemsShades>()
        assertTrue(shades.requireView().requireViewById<View>(R.id.item_loading_layout).isShown)
        assertEquals(0, shades.recycler().adapter!!.itemCount)
        idle()
        assertFalse(shades.requireView().requireViewById<View>(R.id.item_loading_layout).isShown)
        // small in the bottom bar: four columns, the names of the shades not chosen pale
        assertEquals(4, (shades.recycler().layoutManager as GridLayoutManager).spanCount)
        assertEquals(listOf("Blue velvet 0.5", "Grey linen 0.5", "Sand linen 0.5"), shades.items())
        button(content, "Sand linen").performClick()
        idle()
        assertEquals(listOf("Seat: Sand linen"), configuration.shades().values().map { "${it.parentTarget().get()}: ${it.name()}" })
        assertEquals(listOf("Blue velvet 0.5", "Grey linen 0.5", "[Sand linen]"), shades.items())
        // placed by other means, a shade shows chosen on the app's refresh, not while the configurator is paused
        val grey = AppHolder.appComponent.configuratorState.chooserSections.getValue(configuration.instanceId()).single().items[1]
        activity.controller.applyItem(configuration.instanceId(), grey, emptyList(), emptyList(), null)
        AppHolder.appComponent.configuratorState.setPaused(true)
        // While paused, a refresh keeps the old choice on screen even though Grey linen was
        // applied.
        activity.refresh()
        idle()
        assertEquals(listOf("Blue velvet 0.5", "Grey linen 0.5", "[Sand linen]"), shades.items())
        AppHolder.appComponent.configuratorState.setPaused(false)
        // Once unpaused, the refresh marks Grey linen and Sand linen goes pale again.
        activity.refresh()
        idle()
        assertEquals(listOf("Blue velvet 0.5", "[Grey linen]", "Sand linen 0.5"), shades.items())

        // the themes: one column, their names never pale
        button(content, "Themes").performClick()
        idle()
        val themes = chooser<ChooserItemsThemes>()
        // One column for themes, with every name at full alpha.
        assertEquals(1, (themes.recycler().layoutManager as GridLayoutManager).spanCount)
        assertEquals(listOf("Linen 1.0", "Velvet 1.0"), themes.items())

        // an accessory place with nothing to offer
        val accessories = activity.controllers.get(CatalogVisualization.CHOOSER_ACCESSORIES) as ChooserControllerImpl
        // One accessory place, "left_1", labelled "Left side", on the banner configuration's
        // structure.
        val info = PartLoadingInfo(PartKind.ACCESSORY, PartLoadingInfo.TargetType.STRUCTURE, configuration.furniture(), listOf(configuration.instanceId()),
            accessoryLocations = listOf(Pair(Optional.of("left_1"), "Left side")))
        val places = activity.controller.helper.configurationForAccessories(info, configuration).blockingGet()
        // Loads the items built for that place into the accessories chooser controller, blocking
        // until done.
        accessories.load(configuration.instanceId(), activity.controller.helper.itemsAsAccessories(places, configuration)).blockingGet()
        val navigationItem = NavigationItem(ContentType.SECTIONS, null, null, configuration.instanceId())
        // The accessories chooser replaces the themes chooser in the same container.
        activity.supportFragmentManager.beginTransaction().replace(themes.id, ChooserItemsAccessories.newInstance(navigationItem)).commit()
        idle()
        // With nothing to offer for the place, the chooser shows only "No accessory".
        assertEquals(listOf("No accessory"), texts(chooser<ChooserItemsAccessories>().requireView()))
    }
}
