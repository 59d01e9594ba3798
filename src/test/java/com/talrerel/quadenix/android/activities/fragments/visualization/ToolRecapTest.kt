/*
 * Exercises the ToolRecap fragment of the configurator through its buttons and its
 * RecapControllerImpl. It checks which display mode the recap picks for zero, one or several
 * configurations, which total it shows, and what its cart and sender buttons start. Each test
 * opens an activity with open(), brings up a recap with one of the two show() helpers, then reads
 * state from the controller or from the visible texts. Opening again replaces activity, so show()
 * must run again before content, controller or view are used.
 */
package com.talrerel.quadenix.android.activities.fragments.visualization

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.analytics.AppHolder
import app.preferences.AppPreferences
import app.storage.cart.ProjectStorage
import com.google.common.base.Optional
import com.talrerel.quadenix.android.activities.MainActivity
import com.talrerel.quadenix.android.activities.WebViewFormActivity
import com.talrerel.quadenix.android.activities.controllers.RecapControllerImpl
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase.CatalogVisualization
import com.talrerel.quadenix.android.interfaces.controllers.RecapController.DisplayMode
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.core.controller.utils.FurnitureNavigator
import com.talrerel.quadenix.core.controller.utils.SubscriptionHelper
import com.talrerel.quadenix.core.data.manager.DataManager
import com.talrerel.quadenix.core.datalayer.DataLayer
import com.talrerel.quadenix.core.model.objects.runtime.Project
import com.vendor.suite.android.activities.ConfiguratorActivity
import io.reactivex.functions.Consumer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import sdk.preferences.Preferences
import testsupport.AppTest
import testsupport.Configurator
import testsupport.Configurator.button
import testsupport.Configurator.idle
import testsupport.Configurator.texts

class ToolRecapTest : AppTest() {
    private lateinit var activity: ConfiguratorActivity
    private lateinit var recap: ToolRecap
    /**
     * These are getters, not stored values, so they follow whichever activity and recap the last
     * open() and show() left. controller throws if recap has not been initialised yet.
     */
    private val content get() = activity.requireViewById<View>(R.id.content_frame)
    private val controller get() = activity.controllers.get(recap.targetController()!!) as RecapControllerImpl

    /** The configurator on the sofa alone, or on a saved project of these furniture. */
    private fun open(vararg projectFurniture: Long, saved: Boolean = projectFurniture.isNotEmpty()) {
        // With no ids, saved defaults to false and the plain configurator opens. open(saved =
        // true) with no ids saves an empty project instead. Otherwise each furniture is loaded and
        // added in turn, idling after each so its Consumer has run before the next id. The lambda
        // returns the saved project's id.
        activity = if (!saved) Configurator.open().get() else Configurator.open(null) {
            val project = Project()
            projectFurniture.forEach { id ->
                FurnitureNavigator.loadFurniture(id, Optional.absent(), SubscriptionHelper(), Consumer { project.addConfiguration(it) }, Consumer { throw it })
                idle()
            }
            DataLayer.projectStorage().save(project, null, ProjectStorage.SaveOptions()).id()
        }.get()
    }

    private fun show(tool: String) {
        button(content, tool).performClick()
        idle()
        // single() fails the test unless the tool added exactly one ToolRecap.
        recap = activity.supportFragmentManager.fragments.filterIsInstance<ToolRecap>().single()
    }

    private fun show(type: CatalogVisualization) {
        // Replaces the current recap in its own container with a new one of the given type, so
        // recap must already have been set by the other show(). commitNow applies the change
        // synchronously, so the lookup below finds the new instance.
        activity.supportFragmentManager.beginTransaction().replace(recap.id, ToolRecap.newInstance(type)).commitNow()
        idle()
        recap = activity.supportFragmentManager.fragments.filterIsInstance<ToolRecap>().single()
    }

    /**
     * Returns null when the recap's container holds no child, as the LIST mode assertions expect;
     * the cast throws if a fragment of another type is there.
     */
    private fun details() = recap.childFragmentManager.findFragmentById(R.id.fragment_recap_container) as ConfigurationRecap?

    private fun view(id: Int) = recap.requireView().requireViewById<View>(id)

    @Test
    fun theRecapListsDetailsOrIsEmptyByTheNumberOfConfigurationsAndRefusesAnotherType() {
        open(101, 103)
        show("Selection")
        // over a copy of the project: both listed and selected, no details
        assertEquals(CatalogVisualization.RECAP_CART to DisplayMode.LIST, controller.controllerType to controller.displayMode)
        assertNotSame(AppHolder.appComponent.configuratorState.projectState.project, controller.state!!.project)
        assertEquals(listOf("Oslo sofa" to true, "Bergen armchair" to true), controller.configurations.map { it.key.name() to it.value })
        assertNull(details())
        // without a title in a project, and without buttons but in the cart's or the sender's recap
        show(CatalogVisualization.RECAP_PROJECT)
        assertEquals(listOf("Total", "1,299.00 EUR", "12.50 EUR"), texts(recap.requireView()))
        show(CatalogVisualization.RECAP_ONLY)
        assertEquals(listOf("Selection", "Total", "1,299.00 EUR", "12.50 EUR"), texts(recap.requireView()))

        // open() with no ids reopens the plain configurator on the sofa. Choosing a seat fabric
        // first gives the single configuration a detail line, shown in DETAILS_SINGLE mode.
        open()
        button(content, "Seat").performClick()
        idle()
        button(content, "Sand linen").performClick()
        idle()
        show("Selection")
        assertEquals(DisplayMode.DETAILS_SINGLE, controller.displayMode)
        assertEquals(listOf("Oslo sofa", "Seat: Sand linen"), texts(details()!!.requireView()))
        assertFalse(view(R.id.fragment_recap_empty).isShown)

        // Passing saved = true with no ids saves an empty project, so the recap has nothing to
        // list and Add to cart is disabled.
        open(saved = true)
        show("Selection")
        assertEquals(DisplayMode.EMPTY, controller.displayMode)
        assertEquals(listOf("Selection", "No furniture to recap", "Display cart", "Add to cart"), texts(recap.requireView()))
        assertFalse(button(recap.requireView(), "Add to cart").isEnabled)
        // Asking ToolRecap for the ALBUM type is expected to fail with a ClassCastException while
        // the fragment is shown.
        assertThrows(ClassCastException::class.java) { show(CatalogVisualization.ALBUM) }
    }

    /**
     * Reads the price and ecotax views, giving null for each one that is not shown. A hidden
     * ecotax line therefore appears as null in the expected lists.
     */
    private fun total() = listOf(R.id.fragment_recap_price, R.id.fragment_recap_ecotax).map { id ->
        (view(id) as TextView).takeIf { it.isShown }?.text?.toString()
    }

    /**
     * Unticks every configuration in the controller's map. Callers then call notifyChanged() or
     * refresh so the buttons and the total follow.
     */
    private fun deselectAll() = controller.configurations.keys.forEach { controller.configurations[it] = false }

    @Test
    fun theTotalIsThatOfTheSelectionOrOfTheDetailsAndBackReturnsToTheList() {
        open(101, 103)
        show("Selection")
        assertEquals(listOf("1,299.00 EUR", "12.50 EUR"), total())
        // the armchair tapped in the scene: its details, which have no price
        button(content, "Bergen armchair").performClick()
        idle()
        assertEquals(DisplayMode.DETAILS_FROM_LIST, controller.displayMode)
        assertEquals(listOf("Bergen armchair"), texts(details()!!.requireView()))
        // The details of a furniture with no price show a dash in place of a price and hide the
        // ecotax.
        assertEquals(listOf("-", null), total())
        button(recap.requireView(), "Back to the list").performClick()
        idle()
        assertEquals(DisplayMode.LIST to null, controller.displayMode to details())
        assertEquals(listOf("1,299.00 EUR", "12.50 EUR"), total())
        // a refresh shows the total of the selection as it is now: the armchair alone, which has no price
        controller.configurations[controller.configurations.keys.first()] = false
        AppHolder.appComponent.view.refresh()
        assertEquals(listOf("-", null), total())
        // no listed furniture displays a price: no total
        open(103)
        show("Selection")
        assertFalse(view(R.id.fragment_recap_price_container).isShown)
    }

    @Test
    fun theCartRecapAddsTheSelectionToTheCartAndTheSenderRecapSendsItByTheDirectSenderSettings() {
        open()
        show("Selection")
        // Counts the cart items of furniture 101 by blocking on the cart's item list. Using a
        // count instead of a flag means the check holds whatever the cart held before.
        val sofasInCart = { DataManager.cart().items().toList().blockingGet().count { it.configuration.furniture().id() == 101L } }
        val before = sofasInCart()
        val add = button(recap.requireView(), "Add to cart")
        add.performClick()
        idle()
        assertEquals(before + 1, sofasInCart())
        assertEquals("Added to the cart", ShadowToast.getTextOfLatestToast())
        button(recap.requireView(), "Display cart").performClick()
        // Display cart starts the main activity on the cart drawer item, which is read here from
        // the next started intent.
        assertEquals("CART", shadowOf(activity).nextStartedActivity.getStringExtra(MainActivity.EXTRA_DRAWER_ITEM))
        deselectAll()
        // The map was changed directly, so notifyChanged() is called before the buttons' enabled
        // state is read.
        controller.notifyChanged()
        assertFalse(add.isEnabled)
        // Display cart stays enabled with nothing selected, unlike Add to cart.
        assertTrue(button(recap.requireView(), "Display cart").isEnabled)
        // the corner sofa does not go in the cart: nothing is said
        val toasts = ShadowToast.shownToastCount()
        // This replaces activity directly instead of going through open(); show() then looks up
        // the new recap.
        activity = Configurator.open(102).get()
        show("Selection")
        button(recap.requireView(), "Add to cart").performClick()
        idle()
        assertEquals(toasts, ShadowToast.shownToastCount())

        // the main sender, the secondary one and the sellers' list: a button each
        Preferences.instance.setBoolean(activity, "DIRECT_SEND_ENABLED", true)
        open(101, 103)
        show("Send")
        assertEquals(3f, (view(R.id.fragment_recap_buttons_cart) as LinearLayout).weightSum)
        button(recap.requireView(), "Send by e-mail").performClick()
        // The mail intent carries an HTML body that names both selected furniture.
        assertTrue(shadowOf(activity).nextStartedActivity.getStringExtra(Intent.EXTRA_HTML_TEXT)!!.let { "Oslo sofa" in it && "Bergen armchair" in it })
        button(recap.requireView(), "Request a quote").performClick()
        assertEquals(WebViewFormActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        button(recap.requireView(), "Sellers").performClick()
        assertEquals("https://www.example.com/sellers", shadowOf(activity).nextStartedActivity.dataString)
        deselectAll()
        controller.notifyChanged()
        // With nothing selected, the two senders are disabled while Sellers stays enabled.
        assertEquals(listOf(false, false, true), listOf("Send by e-mail", "Request a quote", "Sellers").map { button(recap.requireView(), it).isEnabled })

        // the furniture's links: shared when one has a link
        Preferences.instance.setString(activity, "MAIN_SENDER", "FURNITURE_LINK")
        open(101, 103)
        show("Send")
        button(recap.requireView(), "Share the links").performClick()
        // The started intent wraps the share intent in EXTRA_INTENT, as a chooser does. Its text
        // holds only the sofa's link, because the armchair has none, as the disabled button for
        // 103 alone shows below.
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://www.example.com/products/oslo-sofa", shared.getStringExtra(Intent.EXTRA_TEXT))
        open(103)
        show("Send")
        assertFalse(button(recap.requireView(), "Share the links").isEnabled)
    }
}
