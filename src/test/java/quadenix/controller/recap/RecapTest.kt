/*
 * Checks the recap controller against the sample catalogue, which is started before each test. The
 * helpers load real furniture configurations through the app's navigator, add them to named
 * projects and wrap each as a recap line. Each test then generates a recap in one mode and checks
 * its grouping, HTML or raw text, subject and attachments. One sender form fills the contact
 * placeholders in every mode. `info` turns intro and courtesy on and renders each image as a tag
 * that holds only the file's name.
 */
package quadenix.controller.recap

import android.os.Looper
import app.datalayer.utils.DateFormats
import app.wrap.AppContext
import com.google.common.base.Optional
import com.talrerel.quadenix.android.activities.splashscreen.SplashScreenActivity.SplashscreenDownloadMode
import com.talrerel.quadenix.core.controller.utils.FurnitureNavigator
import com.talrerel.quadenix.core.controller.utils.SubscriptionHelper
import com.talrerel.quadenix.core.model.enums.cart.SenderFormField
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.runtime.Project
import com.talrerel.quadenix.core.model.objects.runtime.SenderFormResult
import com.talrerel.quadenix.core.model.objects.runtime.views.project.ProjectRecapView
import io.reactivex.functions.Consumer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import quadenix.controller.recap.RecapController.EmailSubjectMode
import quadenix.controller.recap.RecapController.HtmlRecapGenerationInfo
import quadenix.controller.recap.RecapController.RecapMode
import sdk.preferences.Preferences
import testsupport.AppTest
import testsupport.Catalogue
import java.io.File
import java.math.BigDecimal
import java.util.Date

/** The recap of cart items on the sample catalogue: 101 Oslo sofa (priced), 102 Oslo corner sofa (not for the cart), 103 Bergen armchair. */
class RecapTest : AppTest() {

    /**
     * JUnit creates the test class again for each test method, so each test gets its own
     * controller.
     */
    private val recap = RecapControllerImpl()

    /**
     * Read at each use, so it matches the date on which the recap under test was generated.
     */
    private val today get() = DateFormats.formatShortDate(Date())

    /**
     * The name carries an apostrophe and an ampersand, and the mail tests expect them unchanged in
     * raw text. The surface "12,34" has a decimal comma and comes out as "Room surface: 12.3m²",
     * with one decimal.
     */
    private val form = SenderFormResult(
        mapOf(
            SenderFormField.FIRST_NAME to "Ann",
            SenderFormField.LAST_NAME to "O'Hara & Co",
            SenderFormField.PHONE to "+44 20 7946 0000",
            SenderFormField.STREET to "1 Mill Lane",
            SenderFormField.ZIPCODE to "OX1 2AB",
            SenderFormField.CITY to "Oxford",
            SenderFormField.ROOM_SURFACE to "12,34"
        )
    )

    @Before
    fun loadTheCatalogue() {
        // The furniture 101, 102 and 103 used below come from this catalogue, so it must be loaded
        // before any item is built.
        Catalogue.start(SplashscreenDownloadMode.REQUIRED)
    }

    /** The configuration of the furniture, as the app loads it. */
    private fun configuration(furnitureId: Long): Configuration {
        var loaded: Configuration? = null
        // The result arrives through the success consumer, possibly later on the main looper. The
        // error consumer rethrows, so a failed load fails the test.
        FurnitureNavigator.loadFurniture(furnitureId, Optional.absent(), SubscriptionHelper(), Consumer { loaded = it }, Consumer { throw it })
        val deadline = System.currentTimeMillis() + 10_000
        // Robolectric runs main-looper tasks only when the test idles the looper, so the loop
        // drains it and sleeps 10 ms between checks until the consumer has stored a result.
        while (loaded == null) {
            // After 10 seconds without a result, `check` throws an IllegalStateException naming
            // the furniture.
            check(System.currentTimeMillis() < deadline) { "Furniture $furnitureId not loaded" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return loaded
    }

    /** The furniture added to the project, as the line of the recap. */
    private fun item(project: Project, furnitureId: Long): ProjectRecapView {
        val configuration = configuration(furnitureId)
        // The configuration joins the project before the view is built. `recapItemsByProject` then
        // groups the lines by the project each view reports, as the grouping test shows.
        project.addConfiguration(configuration)
        return ProjectRecapView.classicUsage(configuration, project)
    }

    private fun project(name: String) = Project().apply { setName(name) }

    /**
     * Both image callbacks give `<img src="name"/>` built from the file's name alone, so the
     * expected HTML does not depend on file paths.
     */
    private fun info(mode: RecapMode, subject: EmailSubjectMode = EmailSubjectMode.CLASSIC) = HtmlRecapGenerationInfo(
        mode, withIntro = true, withCourtesy = true, senderForm = form, emailSubjectMode = subject,
        style = PartGenerationStyle.CLASSIC, fileToImageSrc = { "<img src=\"${it.name}\"/>" }, projectPhotoHtml = { "<img src=\"${it.name}\"/>" }
    )

    /** Two sofas and an armchair in the living room: the sofas make one line of two. */
    private fun livingRoom(): List<ProjectRecapView> {
        // Two sofa lines with an armchair between them. They merge into "Quantity: 2", so the
        // totals below are 2 × 1,299.00 = 2,598.00 EUR and 2 × 12.50 = 25.00 EUR of ecotax; the
        // armchair adds nothing to either.
        val living = project("Living room")
        return listOf(item(living, 101), item(living, 103), item(living, 101))
    }

    @Test
    fun itemsAreGroupedByProjectInFirstSeenOrderWithSimilarOnesMergedAndProjectsWithFurnitureNotForTheCartLeftOut() {
        val office = project("Office")
        val living = project("Living room")
        val corner = project("Corner")
        // Six lines over three projects. "Corner" holds the 102 corner sofa, which is not for the
        // cart, so that whole project is dropped, its 101 line included.
        val items = listOf(item(office, 101), item(living, 101), item(corner, 101), item(living, 103), item(corner, 102), item(living, 101))

        val grouped = recap.recapItemsByProject(items)

        // Projects keep the order in which they are first seen: Office comes first, then Living
        // room.
        assertEquals(listOf(office, living), grouped.map { it.project() })
        assertEquals(listOf(101L to 1), grouped[0].items().map { it.configuration.furniture().id() to it.quantity })
        // Inside a project, equal furniture merges into one line at the place where it first
        // appears: 101 twice becomes (101, 2), ahead of (103, 1).
        assertEquals(listOf(101L to 2, 103L to 1), grouped[1].items().map { it.configuration.furniture().id() to it.quantity })
    }

    @Test
    fun htmlRecapHasTheStyleTheProjectItsItemsAndTotalWithTheGenericTextAsRawText() {
        val recap = recap.generateRecap(livingRoom(), info(RecapMode.HTML))

        val html = recap.textHtml!!
        // HTML recaps start with the style sheet of their mode.
        assertTrue(html.startsWith(RecapMode.HTML.css()!!))
        assertTrue(html.contains("Living room"))
        // The total shows the price, then the ecotax: 2,598.00 EUR, then 25.00 EUR.
        assertTrue(html.contains("<strong>Total: 2,598.00 EUR 25.00 EUR</strong>"))
        assertTrue(html.contains("<div><b>Item 1. Oslo sofa</b></div><b>Quantity:</b> 2<br/><b>Reference:</b> SOF-101<br/>"))
        assertTrue(html.contains("<div><b>Item 2. Bergen armchair</b></div>"))
        // In HTML mode the raw text is only the generic intro with today's date; the items live in
        // the HTML.
        assertEquals("Hello,\nplease find attached the furniture selection you made on $today.", recap.textRaw)
        assertEquals("Your furniture selection", recap.subject)
        assertEquals(emptyList<File>(), recap.attachments)
    }

    @Test
    fun poldemRecapHasTheLogoTheTitleAndTheUserInfoOnlyWithAKnownMail() {
        // The first run has no stored mail, so the user-info block must be missing.
        val withoutMail = recap.generateRecap(livingRoom(), info(RecapMode.HTML_POLDEM)).textHtml!!
        assertTrue(withoutMail.startsWith(RecapMode.HTML_POLDEM.css()!!))
        assertTrue(withoutMail.contains("<div class=\"logo-img\">" + Catalogue.server.url))
        assertTrue(withoutMail.contains("<h2>Order summary</h2>"))
        // The summary row joins the date, the product names and the total, with `<br/>` between
        // them.
        assertTrue(withoutMail.contains("<div class=\"row\"><br/>Date: $today<br/>Oslo sofa<br/><strong>Total: 2,598.00 EUR 25.00 EUR</strong>"))
        assertFalse(withoutMail.contains("class=\"user-info\""))

        // With a mail stored in the preferences, the same recap gains a user-info div that holds
        // that mail.
        Preferences.instance.setString(RuntimeEnvironment.getApplication(), "CURRENT_MAIL", "ann@example.com")
        val withMail = recap.generateRecap(livingRoom(), info(RecapMode.HTML_POLDEM)).textHtml!!
        assertTrue(withMail.contains("<div class=\"user-info\">ann@example.com</div>"))
    }

    @Test
    fun stresslessRecapIsATableOfTheItemsWithUnitPriceAmountAndTheProjectTotal() {
        val html = recap.generateRecap(livingRoom(), info(RecapMode.HTML_STRESSLESS)).textHtml!!

        assertTrue(html.startsWith(RecapMode.HTML_STRESSLESS.css()!!))
        assertTrue(html.contains("<h2>Stressless&#174; Proposed Order Summary</h2>Date Generated: $today<br/>"))
        assertTrue(html.contains("<div class=\"column large-1\">Qty</div>"))
        // One row per merged line: the quantity 2, the name and reference, the unit price 1,299.00
        // EUR and the line amount 2,598.00 EUR.
        assertTrue(html.contains("<div class=\"column large-1\">2</div><div class=\"column large-7\"><p class=\"main-item\">Oslo sofa</p><p class=\"pid\">SOF-101</p></div>" +
            "<div class=\"column large-2\">1,299.00 EUR</div><div class=\"column large-2\">2,598.00 EUR</div>"))
        // The table closes with the project total, ecotax included.
        assertTrue(html.endsWith("<div class=\"column large-10\"><div>Total</div></div><div class=\"column large-2\">2,598.00 EUR 25.00 EUR</div></div>"))
    }

    @Test
    fun mailRecapHasIntroItemsTotalContactAndCourtesyAndAttachesTheProjectPhoto() {
        val items = livingRoom()
        // A real file under the app's files directory. Once it is the project's photo, it must be
        // the mail's only attachment.
        val photo = File(RuntimeEnvironment.getApplication().filesDir, "living.png").apply { writeText("png") }
        items[0].project().setPhoto(Optional.of(photo.absolutePath))

        val classic = recap.generateRecap(items, info(RecapMode.MAIL_USER_INFO_BEFORE_COURTESY))
        val text = classic.textRaw
        val parts = listOf(
            "Hello,\nhere is the furniture selection you made on $today.",
            "Item 1. Oslo sofa\nQuantity: 2\nReference: SOF-101\nPrice with accessories: 1,299.00 EUR 12.50 EUR\n",
            "Item 2. Bergen armchair",
            "Total: 2,598.00 EUR 25.00 EUR\nPrices are indicative and may change.",
            "Name: Ann O'Hara & Co\nPhone: +44 20 7946 0000\nAddress: 1 Mill Lane\nOX1 2AB Oxford\nRoom surface: 12.3m²",
            "Thank you for your visit. Kind regards,\nThe furniture team"
        )
        // each part is there, in this order
        val positions = parts.map { text.indexOf(it) }
        // `indexOf` gives -1 for a missing part, so no negative position means every part is
        // present.
        assertTrue(positions.none { it < 0 })
        // If the positions are already in ascending order, the parts appear in the listed order:
        // intro, items, total, contact, then courtesy.
        assertEquals(positions.sorted(), positions)
        // Mail modes produce no HTML, only raw text.
        assertNull(classic.textHtml)
        assertEquals("Your furniture selection", classic.subject)
        assertEquals(listOf(photo), classic.attachments)

        // With PRODUCT_NAMES the subject joins the line names with ", " in line order.
        assertEquals("Oslo sofa, Bergen armchair", recap.generateRecap(items, info(RecapMode.MAIL_USER_INFO_BEFORE_COURTESY, EmailSubjectMode.PRODUCT_NAMES)).subject)
    }

    @Test
    fun priceSummaryGivesTheTotalWithEcotaxAndTheIndicativeNoteOrOnlyThePrice() {
        // Catalogue 1 supplies the currency formatting, which gives "1,299.00 EUR".
        val catalog = AppContext.catalogs().byId(1)!!
        // HTML mode wraps the total in `<strong>` and adds the indicative note in `<small>`, with
        // `<br/>` line ends.
        assertEquals(
            "<strong>Total: 1,299.00 EUR 12.50 EUR</strong><br/><small>Prices are indicative and may change.</small><br/>",
            RecapControllerImpl.priceSummary(catalog, BigDecimal("1299"), BigDecimal("12.5"), info(RecapMode.HTML))
        )
        // A zero ecotax is left out, and mail mode ends lines with "\n" instead of `<br/>`.
        assertEquals(
            "Total: 1,299.00 EUR\nPrices are indicative and may change.\n",
            RecapControllerImpl.priceSummary(catalog, BigDecimal("1299"), BigDecimal.ZERO, info(RecapMode.MAIL_USER_INFO_AFTER_INTRO))
        )
        // With `markupNewlines` false, this Stressless call gives only the formatted price, with
        // no label and no note.
        assertEquals(
            "1,299.00 EUR",
            RecapControllerImpl.priceSummary(catalog, BigDecimal("1299"), BigDecimal.ZERO, info(RecapMode.HTML_STRESSLESS), defaultValue = "-", markupNewlines = false)
        )
    }

    @Test
    fun placeholdersAreFilledFromTheFormAndTheDateInHtmlModes() {
        // In this mode the contact block comes straight after the intro, after a blank line, and
        // before the items.
        val mail = recap.generateRecap(livingRoom(), info(RecapMode.MAIL_USER_INFO_AFTER_INTRO)).textRaw
        assertTrue(mail.startsWith(
            "Hello,\nhere is the furniture selection you made on $today.\n\n" +
                "Name: Ann O'Hara & Co\nPhone: +44 20 7946 0000\nAddress: 1 Mill Lane\nOX1 2AB Oxford\nRoom surface: 12.3m²\n"
        ))

        // The Stressless HTML mode still gives the generic intro as its raw text.
        val html = recap.generateRecap(livingRoom(), info(RecapMode.HTML_STRESSLESS)).textRaw
        assertEquals("Hello,\nplease find attached the furniture selection you made on $today.", html)
    }
}
