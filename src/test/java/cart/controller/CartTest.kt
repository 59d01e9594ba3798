/*
 * Exercises the cart screen on the sample catalogue: filling the cart through its controller,
 * opening it from the drawer, reading rows and totals, changing items through row buttons, and
 * sending the cart by mail, web form or a POST to a local quote server. Each test first calls
 * open, or takes the configurator's main activity, which sets main; the getters activity, cart and
 * screen read through it on every access, and screen works only once the cart fragment is in
 * content_frame. Asynchronous steps are awaited with waitFor on a callback flag or on the stored
 * data, and idle drains the looper after clicks. The sender and quote server settings are cleared
 * after each test.
 */
package cart.controller

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.core.database.DatabaseProvider
import app.database.query.ColumnValues
import com.google.common.base.Optional
import com.talrerel.quadenix.android.activities.BaseActivity
import com.talrerel.quadenix.android.activities.MainActivity
import com.talrerel.quadenix.android.activities.WebViewFormActivity
import com.talrerel.quadenix.android.activities.fragments.CartFragment
import com.talrerel.quadenix.android.activities.fragments.visualization.ToolRecap
import com.talrerel.quadenix.android.activities.splashscreen.SplashScreenActivity.SplashscreenDownloadMode
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase.CatalogVisualization
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.core.controller.utils.ConfiguratorNavigation
import com.talrerel.quadenix.core.controller.utils.FurnitureNavigator
import com.talrerel.quadenix.core.controller.utils.SubscriptionHelper
import com.talrerel.quadenix.core.data.manager.DataManager
import com.talrerel.quadenix.core.datalayer.DataLayer
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.runtime.Project
import com.talrerel.quadenix.core.model.objects.runtime.views.project.ProjectRecapView
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import sdk.preferences.Preferences
import stubs.server.QuoteServer
import testsupport.AppTest
import testsupport.Catalogue
import testsupport.Configurator
import testsupport.waitFor
import java.net.URLDecoder
import java.time.Duration

/** The cart screen, from the main activity's drawer and the datasheet, on the sample catalogue. */
class CartTest : AppTest() {

    /**
     * Set by open or taken from the configurator; any getter read before that throws.
     */
    private lateinit var main: ActivityController<MainActivity>

    private val activity get() = main.get()
    /**
     * Found by its visualization key and cast to the implementation so tests can call its add and
     * update methods directly.
     */
    private val cart get() = activity.controllers.get(CatalogVisualization.CART_IN_ACTIVITY) as CartControllerImpl
    private val screen get() = activity.supportFragmentManager.findFragmentById(R.id.content_frame) as CartFragment

    /**
     * Five rounds of 400 ms of virtual time with a short real sleep between, so results posted
     * from worker threads reach the main looper before the next round.
     */
    private fun idle() {
        repeat(5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
            Thread.sleep(10)
        }
    }

    /** The main activity on the home screen with an empty cart; then each furniture added to the cart. */
    private fun open(vararg furniture: Long) {
        val start = Catalogue.start(SplashscreenDownloadMode.REQUIRED)
        // Awaited before the activity is built, so items stored by an earlier test or open call
        // never show in this one's rows.
        DataManager.cart().emptyCart().blockingAwait()
        main = Robolectric.buildActivity(MainActivity::class.java, Intent(start).putExtra(MainActivity.EXTRA_DRAWER_ITEM, BaseActivity.DrawerItem.HOME.name)).setup()
        idle()
        furniture.forEach {
            var added = false
            // Each furniture is awaited through its completion Action before the next is added, so
            // items enter in the order given, which names() later checks.
            cart.addFurnitureToCart(SubscriptionHelper(), it, Optional.absent(), Action { added = true })
            waitFor("furniture $it in the cart") { added }
        }
    }

    /** Opens the screen of the drawer item, and waits until it shows what the test checks there. */
    private fun drawer(item: BaseActivity.DrawerItem, shown: () -> Boolean) {
        // Clicks the row at the item's ordinal, so the drawer list's rows must follow the
        // DrawerItem order.
        activity.requireViewById<ListView>(R.id.drawer_menu).performItemClick(null, item.ordinal, 0)
        // Until the cart fragment is attached, screen's cast or requireView throws; runCatching
        // counts that as not yet shown instead of failing.
        waitFor("the screen of $item") { runCatching(shown).getOrDefault(false) }
    }

    private fun view(id: Int): View = screen.requireView().requireViewById(id)

    /**
     * Null for a hidden view, so asserting null checks that a field is gone, not that it is blank.
     */
    private fun text(id: Int) = (view(id) as TextView).let { if (it.visibility == View.VISIBLE) it.text.toString() else null }

    /**
     * Measured and laid out at 1080 by 4000 px on each call so the recycler binds rows for its
     * current contents; index 0 is the header row.
     */
    private fun rows(): List<View> = (view(R.id.fragment_cart_recycler) as RecyclerView).run {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        (0 until childCount).map { getChildAt(it) }
    }

    /**
     * The header row is dropped, so names()[0] is the item in rows()[1].
     */
    private fun names() = rows().drop(1).map { it.requireViewById<TextView>(R.id.item_cart_name).text.toString() }

    private fun emptyCartItem() = activity.requireViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_empty_cart)

    private fun configuration(id: Long): Configuration {
        var configuration: Configuration? = null
        // The error Consumer rethrows so a failed load is not silently skipped; waitFor blocks
        // until the success Consumer sets the result.
        FurnitureNavigator.loadFurniture(id, Optional.absent(), SubscriptionHelper(), Consumer { configuration = it }, Consumer { throw it })
        waitFor("furniture $id") { configuration != null }
        return configuration!!
    }

    @After
    fun settings() {
        // Cleared after each test so a sender mode or server URL set by send or the quote server
        // test never reaches the next test.
        Preferences.instance.setString(RuntimeEnvironment.getApplication(), "MAIN_SENDER", "")
        Preferences.instance.setString(RuntimeEnvironment.getApplication(), "QUOTE_SERVER_URL", "")
    }

    @Test
    fun theCartShowsItsItemsTotalsAndMenuItemAndTheDatasheetAddsToIt() {
        open(101, 103)
        drawer(BaseActivity.DrawerItem.CART) { names().size == 2 }
        assertEquals("Cart", activity.title.toString())
        assertEquals("Your selection", (rows().first() as TextView).text.toString())
        assertEquals(listOf("Oslo sofa", "Bergen armchair"), names())
        assertEquals("1,299.00 EUR", text(R.id.fragment_cart_total))
        assertEquals("12.50 EUR", text(R.id.fragment_cart_total_ecotax))
        assertEquals("Prices are given for information only.", text(R.id.fragment_cart_indicative_price))
        assertEquals("Send by e-mail", (view(R.id.fragment_cart_button_send) as Button).text.toString())
        assertTrue(view(R.id.fragment_cart_button_send).isEnabled)
        assertTrue(emptyCartItem().isVisible)

        // the menu item empties the cart
        activity.requireViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_empty_cart, 0)
        waitFor("the cart emptied") { names().isEmpty() }
        assertEquals(emptyList<String>(), names())
        assertFalse(view(R.id.fragment_cart_button_send).isEnabled)
        assertFalse(emptyCartItem().isVisible)
        assertEquals(View.VISIBLE, view(android.R.id.empty).visibility)
        // With an empty cart the total, eco-tax and indicative price lines are all hidden.
        assertEquals(listOf(null, null, null), listOf(R.id.fragment_cart_total, R.id.fragment_cart_total_ecotax, R.id.fragment_cart_indicative_price).map(::text))

        // the datasheet's Add to cart saves no project of the user's
        val projects = DataLayer.projectStorage().userProjects().size
        // The second open re-adds furniture 101 through addFurnitureToCart, the Add to cart path;
        // the count of the user's projects must stay the same.
        open(101)
        assertEquals(projects, DataLayer.projectStorage().userProjects().size)
    }

    @Test
    fun theItemsButtonsChangeTheCartAndItsTotals() {
        open(101)
        // a project of two configurations, put in the cart whole
        val project = Project()
        listOf(103L, 201L).forEach { project.addConfiguration(configuration(it)) }
        var added = false
        // Both configurations go in as one item: the cart shows a single Project row whose
        // reference line joins both furniture names with a comma.
        cart.addToCart(SubscriptionHelper(), Action { added = true }, Consumer { throw it }, project.basicConfigurations().map { ProjectRecapView.classicUsage(it, project) }, Optional.absent(), false)
        waitFor("the project in the cart") { added }
        drawer(BaseActivity.DrawerItem.CART) { names().size == 2 }
        assertEquals(listOf("Oslo sofa", "Project"), names())
        assertEquals("Bergen armchair, Nordic bed", rows()[2].requireViewById<TextView>(R.id.item_cart_reference).text.toString())

        // quantity: the totals follow, and the cart keeps it
        val sofa = { DataManager.cart().items().toList().blockingGet().first { it.configuration.furniture().id() == 101L } }
        rows()[1].requireViewById<View>(R.id.item_cart_quantity_plus).performClick()
        idle()
        assertEquals("2", rows()[1].requireViewById<TextView>(R.id.item_cart_quantity).text.toString())
        assertEquals("2,598.00 EUR", text(R.id.fragment_cart_total))
        assertEquals("25.00 EUR", text(R.id.fragment_cart_total_ecotax))
        // variant: the second of the Oslo sofa's
        rows()[1].requireViewById<Spinner>(R.id.item_cart_variant).setSelection(1)
        waitFor("the variant saved") { sofa().configuration.furniture().currentVariant().get().name() == "3 seats" }
        val saved = sofa()
        // The quantity raised before the variant change survives the variant's save.
        assertEquals(2, saved.quantity)
        assertEquals("3 seats", saved.configuration.furniture().currentVariant().get().name())

        // visualise: the configuration's furniture in its project, then the whole project
        rows()[1].requireViewById<View>(R.id.item_cart_visualize).performClick()
        (ConfiguratorNavigation.request as ConfiguratorNavigation.Request.FurnitureProject).let {
            // A configuration row opens its own furniture within its item's project.
            assertEquals(101L, it.furnitureId)
            assertEquals(saved.project().id(), it.projectId)
        }
        rows()[2].requireViewById<View>(R.id.item_cart_visualize).performClick()
        (ConfiguratorNavigation.request as ConfiguratorNavigation.Request.FurnitureProject).let {
            // The project row opens the whole project, with no furniture; it is a different
            // project from the sofa's.
            assertEquals(null, it.furnitureId)
            assertTrue(it.projectId != saved.project().id())
        }

        // delete: the project whole, then the configuration
        rows()[2].requireViewById<View>(R.id.item_cart_delete).performClick()
        waitFor("the project deleted") { names().size == 1 }
        assertEquals(listOf("Oslo sofa"), names())
        rows()[1].requireViewById<View>(R.id.item_cart_delete).performClick()
        waitFor("the sofa deleted") { names().isEmpty() }
        assertEquals(emptyList<String>(), names())
    }

    @Test
    fun recapItemsGoInByProjectWithAnEditableCopyAndAFurnitureLoadErrorIsReported() {
        open()
        val project = Project().apply { setName("Living room") }
        listOf(101L, 101L, 103L).forEach { project.addConfiguration(configuration(it)) }
        // Saved first so the source project has an id to compare the cart's copy against.
        DataLayer.projectStorage().save(project, null, app.storage.cart.ProjectStorage.SaveOptions())
        var done = false
        cart.addToCart(SubscriptionHelper(), Action { done = true }, Consumer { throw it },
            project.basicConfigurations().map { ProjectRecapView.classicUsage(it, project) }, Optional.of(project), true)
        waitFor("the recap's items in the cart") { done }
        // the two sofas are one item of two; the cart holds a copy, and the project is saved among the user's projects
        val items = DataManager.cart().items().toList().blockingGet()
        // The two configurations of furniture 101 merge into one item of quantity 2, and 103 stays
        // at 1, in order of first appearance.
        assertEquals(listOf(101L to 2, 103L to 1), items.map { it.configuration.furniture().id() to it.quantity })
        val copy = items.first().project()
        assertTrue(copy.id() != project.id())
        // The copy held by the cart is not among the user's projects; the source project is.
        assertEquals(listOf(false, true), listOf(copy, project).map { DataLayer.projectStorage().projectById(it.id()!!)!!.isSavedForUser })

        done = false
        // Changes an item taken from storage and saves it; the quantity is then reread from
        // storage rather than trusted from the object.
        cart.updateItem(SubscriptionHelper(), Action { done = true }, Consumer { throw it }, items.last().apply { quantity = 5 })
        waitFor("the quantity saved") { done }
        assertEquals(5, DataManager.cart().items().toList().blockingGet().last().quantity)

        // Cleared so only log lines from the load below count.
        ShadowLog.clear()
        // Furniture 999 does not load; the completion Action throws so reaching it fails the test,
        // and the cart keeps its two items.
        cart.addFurnitureToCart(SubscriptionHelper(), 999, Optional.absent(), Action { throw AssertionError() })
        waitFor("the load error reported") { ShadowLog.getLogsForTag("CrashReport").isNotEmpty() }
        assertEquals(2, DataManager.cart().items().toList().blockingGet().size)
    }

    private fun send(sender: String) {
        // MAIN_SENDER chooses how the send button sends; the tests use MAIL, WEB_FORM and
        // QUOTE_SPI, set before the cart screen opens.
        Preferences.instance.setString(RuntimeEnvironment.getApplication(), "MAIN_SENDER", sender)
        drawer(BaseActivity.DrawerItem.CART) { names().isNotEmpty() }
        view(R.id.fragment_cart_button_send).performClick()
        idle()
    }

    @Test
    fun sendMailsTheRecapOfTheCart() {
        open(101)
        send("MAIL")
        // The intent the send button started: in mail mode, a share intent.
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("Your furniture selection", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(mail.getStringExtra(Intent.EXTRA_HTML_TEXT)!!.contains("Oslo sofa"))
        // The plain-text body carries no HTML tags, and neither body keeps the [NAME] placeholder.
        assertFalse(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("<"))
        assertTrue(listOf(Intent.EXTRA_TEXT, Intent.EXTRA_HTML_TEXT).none { "[NAME]" in mail.getStringExtra(it)!! })
    }

    @Test
    fun theConfiguratorsRecapPutsItsShadeInTheCartAndTheMailAndItsProjectInProjectsOnce() {
        val configurator = Configurator.open().get()
        main = Configurator.main
        // Emptied after the configurator opens, so the project count taken next is the baseline
        // for its Add to cart.
        DataManager.cart().emptyCart().blockingAwait()
        val projects = DataLayer.projectStorage().userProjects().size
        listOf("Seat", "Sand linen", "Selection").forEach {
            Configurator.button(configurator.requireViewById(R.id.content_frame), it).performClick()
            Configurator.idle()
        }
        // Two presses of Add to cart, each awaited by its toast; the toasts are reset first so an
        // earlier one does not count.
        repeat(2) {
            val recap = configurator.supportFragmentManager.fragments.filterIsInstance<ToolRecap>().single()
            ShadowToast.reset()
            Configurator.button(recap.requireView(), "Add to cart").performClick()
            // the recap tells when its selection is in the cart
            waitFor("the selection in the cart") { ShadowToast.showedToast(configurator.getString(R.string.added_to_cart)) }
        }
        // each row keeps the shade; the project built there is the user's, once, with it too
        val shades = { configuration: Configuration -> configuration.shades().values().map { it.name() } }
        assertEquals(listOf(listOf("Sand linen"), listOf("Sand linen")), DataManager.cart().items().toList().blockingGet().map { shades(it.configuration) })
        // The user's projects grow by one across both presses, and that project keeps the chosen
        // shade.
        assertEquals(projects + 1, DataLayer.projectStorage().userProjects().size)
        assertEquals(listOf("Sand linen"), DataLayer.projectStorage().userProjects().first().basicConfigurations().flatMap(shades))
        send("MAIL")
        assertTrue(shadowOf(activity).nextStartedActivity.getStringExtra(Intent.EXTRA_HTML_TEXT)!!.contains("Sand linen"))
    }

    @Test
    fun sendOpensTheQuoteWebFormWhichClosesOnSuccessAndRetriesOnFailure() {
        open(101)
        send("WEB_FORM")
        assertEquals("Request a quote", (view(R.id.fragment_cart_button_send) as Button).text.toString())
        // The form activity is built from the intent the send button started.
        val form = Robolectric.buildActivity(WebViewFormActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val web = form.requireViewById<WebView>(R.id.webview)
        val url = shadowOf(web).lastLoadedUrl
        assertTrue(url.startsWith("https://www.example.com/quote/form?quote="))
        // The quote travels as URL-encoded JSON in the quote parameter; decoded, its furnitures
        // array lists reference SOF-101 at quantity 1.
        val furniture = JSONObject(URLDecoder.decode(url.substringAfter("?quote="), "UTF-8")).getJSONArray("furnitures").getJSONObject(0)
        assertEquals(listOf("SOF-101", 1), listOf(furniture.getString("reference"), furniture.getInt("quantity")))
        assertEquals("Quote request - Oslo sofa", form.requireViewById<TextView>(R.id.webviewform_title).text.toString())
        val main = form.requireViewById<Button>(R.id.webviewform_button_main_button)
        val secondary = form.requireViewById<Button>(R.id.webviewform_button_secondary_button)
        assertEquals("Cancel", main.text.toString())

        // The page callbacks are called directly, as the WebView would on reaching the form's
        // failure and success pages.
        val client = shadowOf(web).webViewClient
        client.onPageStarted(web, "https://www.example.com/quote/failure", null)
        client.onPageFinished(web, "https://www.example.com/quote/failure")
        assertEquals(listOf("Retry", "Cancel"), listOf(main.text.toString(), secondary.text.toString()))
        assertTrue(main.isEnabled && secondary.isEnabled)
        // Retry returns the main button to Cancel and disables the secondary one.
        main.performClick()
        assertEquals("Cancel", main.text.toString())
        assertFalse(secondary.isEnabled)

        client.onPageStarted(web, "https://www.example.com/quote/success", null)
        // On the success page's start the main button reads Close but stays disabled until the
        // page finishes.
        assertEquals("Close", main.text.toString())
        assertFalse(main.isEnabled)
        client.onPageFinished(web, "https://www.example.com/quote/success")
        assertTrue(main.isEnabled)
        assertTrue(ShadowLog.getLogsForTag("Analytics").any { it.msg.contains("send_web_form") })
        main.performClick()
        assertTrue(form.isFinishing)
    }

    @Test
    fun sendPostsTheSpiQuoteWithTheProjectPhotoToTheQuoteServer() {
        // use closes the server when the block ends, even if an assert fails.
        QuoteServer(0).use { server ->
            Preferences.instance.setString(RuntimeEnvironment.getApplication(), "QUOTE_SERVER_URL", server.url)
            open()
            val photo = java.io.File.createTempFile("project", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
            val project = Project().apply { setPhoto(Optional.of(photo.path)) }
            project.addConfiguration(configuration(101))
            var added = false
            cart.addToCart(SubscriptionHelper(), Action { added = true }, Consumer { throw it }, project.basicConfigurations().map { ProjectRecapView.classicUsage(it, project) }, Optional.absent(), false)
            waitFor("the photo's project in the cart") { added }
            send("QUOTE_SPI")
            waitFor("the quote posted") { server.received.isNotEmpty() }
            // Exactly one request must have reached the server.
            val (path, body) = server.received.single()
            assertEquals("/spi", path)
            val quote = JSONObject(body)
            assertTrue(quote.getString("sessionID").isNotEmpty())
            val file = quote.getJSONObject("talrerelFile")
            assertEquals("SOF-101", file.getJSONArray("products").getJSONObject(0).getString("reference"))
            // AQID is the Base64 of the photo's bytes 1, 2, 3, so the photo file is sent whole.
            assertEquals("AQID", file.getJSONObject("project").getString("photo_base64"))
        }
    }
}
