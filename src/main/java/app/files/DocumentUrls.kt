package app.files

import app.io.FileHelper
import app.wrap.Receiver
import com.google.common.base.Optional
import com.talrerel.quadenix.core.model.application.Model
import com.talrerel.quadenix.core.model.enums.application.DirectoryType
import com.talrerel.quadenix.core.model.objects.server.Document
import java.io.File
import java.io.IOException

/**
 * Where a document is: its local file in the cache directory, downloaded on demand, or its URL.
 */
object DocumentUrls {

    /** The document whose file to use: the known one with the same id, else the document itself. */
    fun resolve(document: Document): Document =
        Receiver.appContext().documentsFor(setOf(document.dbId())).firstOrNull() ?: document

    /** The document's local file, whether it exists or not. */
    private fun localFile(document: Document): File {
        val cache = File(Model.files().directoryFor(DirectoryType.CACHE))
        val directory = if (document.directory().isPresent) File(cache, document.directory().get()) else cache
        return File(directory, document.fileName())
    }

    /** The document's local file, downloaded first when missing or forced. */
    @Throws(IOException::class)
    fun file(document: Document, forceDownload: Boolean): Optional<File> {
        val file = localFile(document)
        if (forceDownload || !file.exists()) {
            file.parentFile?.mkdirs()
            Model.files().download(Optional.of(document.dbId()), url(document), file.absolutePath)
        }
        return fileIfExist(file)
    }

    fun fileNoDownload(document: Document): Optional<File> = fileIfExist(localFile(document))

    /** The local file's path when it exists, else the URL. */
    fun filePathOrUrl(document: Document): String =
        fileNoDownload(document).orNull()?.absolutePath ?: url(document)

    fun fileIfExist(absolutePath: Optional<String>): Optional<File> =
        if (absolutePath.isPresent) fileIfExist(File(absolutePath.get())) else Optional.absent()

    private fun fileIfExist(file: File): Optional<File> = if (file.exists()) Optional.of(file) else Optional.absent()

    /** Copies a file; the output path, or null when it failed. */
    fun copyFile(input: String, output: String): String? = try {
        File(input).copyTo(File(output), overwrite = true).absolutePath
    } catch (_: IOException) {
        null
    }

    fun deleteIfExist(file: Optional<String>) {
        if (file.isPresent) delete(File(file.get()))
    }

    /** Deletes a file or a directory with its content. */
    fun delete(file: File) {
        FileHelper.delete(file)
    }

    fun url(document: Document): String = document.url()
}

fun Document.urlFor(): String = DocumentUrls.url(this)
