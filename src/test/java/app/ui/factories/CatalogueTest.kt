/*
 * Runs the splash screen download against the Catalogue test server in several modes and checks
 * what lands in the database and the document caches. The first test checks catalogs, categories,
 * furniture, home slides and themes. It also checks which documents are already on disk after a
 * download with photos. The other tests cover a minimal-data reload and on-demand document
 * download.
 */
package app.ui.factories

import app.core.database.DatabaseProvider
import app.database.query.QueryCursor.ColumnType
import app.errors.HttpErrorException
import app.files.DocumentUrls
import app.wrap.AppContext
import com.google.common.base.Optional
import com.talrerel.quadenix.android.activities.MainActivity
import com.talrerel.quadenix.android.activities.splashscreen.SplashScreenActivity.SplashscreenDownloadMode
import com.talrerel.quadenix.core.data.manager.DataManager
import com.talrerel.quadenix.core.datalayer.DataLayer
import com.talrerel.quadenix.core.model.objects.server.Document
import com.talrerel.quadenix.core.model.objects.server.HomePageShortcut.ShortcutType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import testsupport.AppTest
import testsupport.Catalogue

class CatalogueTest : AppTest() {

    /**
     * Runs COUNT(*) on the named table and reads the single LONG column of the first row.
     */
    private fun count(table: String) = DatabaseProvider.database().query("SELECT COUNT(*) FROM $table", ColumnType.LONG).use { it.moveToNext(); it.getLong(0) }

    @Test
    fun theSplashScreenDownloadsTheCatalogueThenOpensTheMainScreenOnIt() {
        val next = Catalogue.start(SplashscreenDownloadMode.REQUIRED_WITH_PHOTOS)
        // The splash flow ends with an intent that targets MainActivity.
        assertEquals(MainActivity::class.java.name, next.component!!.className)

        val catalogs = AppContext.catalogs().all()
        assertEquals(listOf("Living room", "Bedroom"), catalogs.map { it.name() })
        assertEquals(1L, AppContext.catalogs().defaultCatalog(false)!!.id())
        val sofas = AppContext.categories().find(1)!!
        // Given a parent category, only its subcategories come back; with none given, all
        // categories of the catalog come back in order.
        assertEquals(listOf("Corner sofas"), DataLayer.categories().allSubcategories(Optional.of(sofas), catalogs[0]).map { it.name() }.toList().blockingGet())
        assertEquals(listOf("Sofas", "Corner sofas", "Armchairs"), DataLayer.categories().allSubcategories(Optional.absent(), catalogs[0]).map { it.name() }.toList().blockingGet())
        val sofa = DataLayer.furnitures().getChildrenOfCategory(sofas).toList().blockingGet().single()
        assertEquals("Oslo sofa", sofa.name())
        // The sofa is the single furniture under "Sofas", and it has two variants.
        assertEquals(listOf("2 seats", "3 seats"), sofa.variants().map { it.name() })
        val slides = DataLayer.homeSlides().slides().toList().blockingGet()
        assertEquals(listOf("Spring collection", "Bedroom ideas"), slides.map { it.name() })
        assertEquals(listOf(ShortcutType.CATEGORY, ShortcutType.FURNITURE), slides[0].shortcuts().map { it.type() })
        // the unused Walnut theme is deleted after the load
        assertEquals(4L, count("themes"))

        // the photos are downloaded by the splash screen in this mode, the other documents are not
        val photo = DataManager.thumbnails().forCatalog(catalogs[1])!!
        // The photo's URL is built on the test server's base URL.
        assertTrue(photo.url().startsWith(Catalogue.server.url) && photo.url().endsWith("photos/catalog-2.png"))
        // fileNoDownload finds the photo already on disk, without downloading it.
        assertTrue(DocumentUrls.fileNoDownload(photo).isPresent)
        val documents = DataManager.thumbnails().files(false)
        // A font document is not downloaded in this mode, so no local file exists yet.
        assertFalse(DocumentUrls.fileNoDownload(documents.first { it.url().endsWith(".ttf") }).isPresent)
    }

    @Test
    fun minimalDataLeavesTheOtherCachesAlone() {
        Catalogue.start(SplashscreenDownloadMode.REQUIRED)
        DatabaseProvider.database().delete("themes", null)
        DatabaseProvider.database().delete("catalogs", null)
        Catalogue.start(SplashscreenDownloadMode.REQUIRED_WITH_MINIMAL_DATA)
        assertEquals(2L, count("catalogs"))
        // The minimal-data reload restores the 2 catalogs but leaves the deleted themes empty.
        assertEquals(0L, count("themes"))
    }

    @Test
    fun aDocumentIsDownloadedWhenFirstNeededThenReadFromItsFile() {
        Catalogue.start(SplashscreenDownloadMode.REQUIRED)
        val model = DataManager.thumbnails().files(false).first { it.url().endsWith(".obj") }
        // Deletes any local copy first, falling back to a nonexistent file when none is present,
        // so the next call has to download.
        DocumentUrls.delete(DocumentUrls.fileNoDownload(model).orNull() ?: java.io.File("none"))
        val file = DocumentUrls.file(model, false).get()
        assertTrue(file.readText().startsWith("# Oslo sofa"))
        file.writeText("kept")
        // Once a local file exists, file returns it as it is, here with the text written over it.
        assertEquals("kept", DocumentUrls.file(model, false).get().readText())

        val missing = Document(999, Catalogue.server.url + "photos/none.png")
        // A missing document surfaces as HttpErrorException carrying the 404 status code.
        assertEquals(404, assertThrows(HttpErrorException::class.java) { DocumentUrls.file(missing, false) }.code)
    }
}
