/*
 * Exercises the file service that Model.files() returns on real storage. Each directory type must
 * resolve to an existing folder. Text is written and streamed as UTF-8, then copied, listed by
 * suffix, replaced and deleted. A local HTTP server that answers 404 shows that a document that
 * cannot be downloaded has no local file and falls back to its URL. DocumentKey equality is also
 * shown to depend on the document id alone.
 */
package app.files

import com.google.common.base.Optional
import com.sun.net.httpserver.HttpServer
import com.talrerel.quadenix.core.model.application.Model
import com.talrerel.quadenix.core.model.enums.application.DirectoryType
import com.talrerel.quadenix.core.model.objects.server.Document
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import testsupport.AppTest
import java.io.File
import java.net.InetSocketAddress

/** The app's files, as Model.files() gives them (SdkFileImpl). */
class FilesTest : AppTest() {
    private val files = Model.files()

    @Test
    fun directoriesAndFileOperations() {
        // Each directory type is resolved, checked to be an existing folder and reduced to its
        // last path segment.
        val names = DirectoryType.values().map { File(files.directoryFor(it)) }.onEach { assertTrue(it.isDirectory) }.map { it.name }
        // The expected list follows the order of DirectoryType.values(), so adding or reordering a
        // type changes it.
        assertEquals(listOf("serverdata", "roomCaptures", "roomMasks", "project_screenshots", "tmp"), names)

        val text = files.fileFor(DirectoryType.TEMP, "recap.html")
        files.writeStringToFile(text, "Fauteuil à 2 places")
        // The accented text comes back intact when read as UTF-8, so the write stored UTF-8 bytes.
        assertEquals("Fauteuil à 2 places", File(text).readText(Charsets.UTF_8))
        val streamed = files.fileFor(DirectoryType.TEMP, "mail.txt")
        // Appended pieces, including a non-ASCII one, must join in order once the stream is
        // closed.
        files.createFileStream(streamed).append("a").append("é").close()
        assertEquals("aé", File(streamed).readText(Charsets.UTF_8))

        val copy = files.copyFile(text, files.fileFor(DirectoryType.TEMP, "copy.html"))!!
        // Only the names ending in .html are listed; sorting them makes the comparison independent
        // of listing order.
        assertEquals(listOf("copy.html", "recap.html"), files.listFiles(files.directoryFor(DirectoryType.TEMP), ".html").map { File(it).name }.sorted())

        val photo = files.fileFor(DirectoryType.PROJECT_SCREENSHOT, "project_1.png")
        // Given the recap file and its copy, updateUniqueFile returns the target screenshot path
        // and removes both sources, as the next two asserts check.
        assertEquals(Optional.of(photo), files.updateUniqueFile(Optional.of(text), Optional.of(copy), photo))
        assertFalse(File(text).exists())
        assertFalse(File(copy).exists())

        files.delete(files.directoryFor(DirectoryType.PROJECT_SCREENSHOT))
        assertFalse(File(photo).exists())
        // Once the folder is deleted, fileIfExist turns the photo path into absent.
        assertEquals(Optional.absent<String>(), files.fileIfExist(Optional.of(photo)))
    }

    @Test
    fun aDocumentThatCannotBeDownloadedHasNoFile() {
        // Port 0 lets the system pick a free port, which is read back through server.address.port.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        // Every path gets a 404 with -1 as the length, meaning no response body.
        server.createContext("/") { it.sendResponseHeaders(404, -1); it.close() }
        server.start()
        try {
            val document = Document(900, "http://localhost:${server.address.port}/docs/notice.pdf")
            // Both ways of asking report no file, and filePathOrUrl then falls back to the
            // document's own URL.
            assertNull(files.file(document, false))
            assertEquals(Optional.absent<String>(), files.file(document))
            assertEquals(document.url(), files.filePathOrUrl(document))
        } finally {
            // The server is stopped in finally, so a failed assert does not leave the port open.
            server.stop(0)
        }
    }

    @Test
    fun documentKeysAreEqualByDocumentId() {
        // Keys that share id 9 are equal and hash alike even with different URLs and flags, while
        // id 10 makes a key unequal.
        val key = DocumentKey(Document(9, "http://localhost/a.pdf"), false)
        assertEquals(key, DocumentKey(Document(9, "http://localhost/b.pdf"), true))
        assertEquals(key.hashCode(), DocumentKey(Document(9, "http://localhost/b.pdf"), true).hashCode())
        assertNotEquals(key, DocumentKey(Document(10, "http://localhost/a.pdf"), false))
    }
}
