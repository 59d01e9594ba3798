/*
 * Implements FileApp's file operations on top of DocumentUrls and a main directory. Document
 * lookups go to DocumentUrls, which yields Optional<File>, and the results are turned into
 * absolute path strings, with IOException becoming null or absent instead of being thrown.
 * Directory types map to fixed subfolders of mainDirectory that are created on demand, and fileFor
 * and externalFileFor build paths inside them. Text output goes through UTF-8 writers, either all
 * at once or piece by piece through WriterFileStream.
 */
package app.files

import com.google.android.gms.internal.measurement.AppHelpers
import com.google.common.base.Charsets
import com.google.common.base.Function
import com.google.common.base.Optional
import com.talrerel.quadenix.core.model.application.FileApp
import com.talrerel.quadenix.core.model.application.FileStream
import com.talrerel.quadenix.core.model.enums.application.DirectoryType
import com.talrerel.quadenix.core.model.enums.application.ExternalDirectoryType
import com.talrerel.quadenix.core.model.objects.server.Document
import java.io.File
import java.io.FileOutputStream
import java.io.FilenameFilter
import java.io.IOException
import java.io.OutputStreamWriter

abstract class FileProviderImpl constructor(private val mainDirectory: File) : FileApp {
    /**
     * Resolves the document through DocumentUrls.resolve before the lookup, and both an
     * IOException and an absent result come back as null.
     */
    override fun file(document: Document, forceDownload: Boolean): String? = try {
        DocumentUrls.file(DocumentUrls.resolve(document), forceDownload)
            .transform(AbsolutePathFunction.instance)
            .orNull()
    } catch (_: IOException) {
        null
    }

    /**
     * Always asks for a download, and on IOException the caller gets absent rather than an
     * exception.
     */
    override fun file(document: Document): Optional<String> = try {
        DocumentUrls.file(document, true).toAbsolutePath()
    } catch (_: IOException) {
        Optional.absent()
    }

    /**
     * Looks up the file without downloading, and an absent file maps to null through orNull.
     */
    override fun fileNoDownload(document: Document): String? = DocumentUrls.fileNoDownload(document)
        .transform(AbsolutePathMapper.instance)
        .orNull()

    override fun filePathOrUrl(document: Document): String? =
        DocumentUrls.filePathOrUrl(document)

    override fun fileIfExist(
        absolutePath: Optional<String>
    ): Optional<String> = DocumentUrls.fileIfExist(absolutePath).toAbsolutePath()

    override fun copyFile(
        input: String,
        output: String
    ): String? = DocumentUrls.copyFile(input, output)

    override fun deleteIfExist(file: Optional<String>) = DocumentUrls.deleteIfExist(file)

    override fun delete(file: String) = DocumentUrls.delete(File(file))

    /**
     * The directory must exist and be listable, because File.listFiles returns null otherwise and
     * the !! then throws NullPointerException.
     */
    override fun listFiles(
        directory: String,
        extension: String
    ): List<String> = File(directory).listFiles(ExtensionFilter(extension))!!
        .map { it.absolutePath }

    override fun directoryFor(directoryType: DirectoryType): String {
        // Each supported type maps to a fixed subfolder name, and any other value throws
        // IllegalArgumentException.
        val directory: File = when (directoryType) {
            DirectoryType.CACHE -> File(mainDirectory, "serverdata")
            DirectoryType.USER_CAPTURE -> File(mainDirectory, "roomCaptures")
            DirectoryType.USER_CAPTURE_MASK -> File(mainDirectory, "roomMasks")
            DirectoryType.PROJECT_SCREENSHOT -> File(mainDirectory, "project_screenshots")
            DirectoryType.TEMP -> File(mainDirectory, "tmp")
            else -> throw IllegalArgumentException("Unkown directory type : $directoryType")
        }

        // Runs on every lookup so callers can write straight into the returned path; mkdirs also
        // creates missing parents and does nothing when the folder already exists.
        directory.mkdirs()
        return directory.absolutePath
    }

    /**
     * Goes through directoryFor, so the folder is created as a side effect; the file name is used
     * as given, unlike externalFileFor, which passes it through AppHelpers.safeFileName.
     */
    override fun fileFor(directoryType: DirectoryType, andFileName: String): String =
        File(directoryFor(directoryType), andFileName).absolutePath

    override fun externalFileFor(directoryType: ExternalDirectoryType, andFileName: String): String =
        File(externalDirectoryFor(directoryType), AppHelpers.safeFileName(andFileName)).absolutePath

    override fun file(directory: String, fileName: String): String =
        File(directory, fileName).absolutePath

    override fun createFileStream(
        path: String
    ): FileStream = WriterFileStream(path)

    /**
     * FileOutputStream opens without append, so any existing content is replaced, and use closes
     * the writer even if write throws.
     */
    override fun writeStringToFile(
        file: String, content: String
    ) = OutputStreamWriter(FileOutputStream(file), Charsets.UTF_8).use {
        it.write(content)
        it.flush()
    }

    // Deletes the existing file, then moves the new file onto the target path.
    override fun updateUniqueFile(
        existingFile: Optional<String>,
        newFile: Optional<String>,
        newFileTargetAsString: String
    ): Optional<String> {
        // The existing file is deleted even when newFile is absent, in which case the call leaves
        // no file and returns absent.
        DocumentUrls.deleteIfExist(existingFile)
        return if (newFile.isPresent) {
            val fileTarget = File(newFileTargetAsString)
            // Short-circuits: an existing target is deleted first, and the rename runs only if
            // that deletion succeeded, so if either step fails the result is absent and the new
            // file is not moved.
            if ((!fileTarget.exists() || fileTarget.delete()) &&
                File(newFile.get()).renameTo(fileTarget)
            ) {
                Optional.of(fileTarget.absolutePath)
            } else {
                Optional.absent()
            }
        } else {
            Optional.absent()
        }
    }

    /**
     * Keeps absence as absence and maps a present File to its absolute path.
     */
    private fun Optional<File>.toAbsolutePath(): Optional<String> =
        if (isPresent) Optional.of(get().absolutePath) else Optional.absent()

    /**
     * Shared only through instance, since the constructor is private, and a null input yields
     * null.
     */
    class AbsolutePathFunction private constructor() : Function<File, String?> {
        override fun apply(input: File?): String? = input?.absolutePath

        companion object {
            val instance = AbsolutePathFunction()
        }
    }

    /**
     * Does the same mapping as AbsolutePathFunction, but its constructor is public, so instances
     * beyond the shared one can be made.
     */
    class AbsolutePathMapper constructor() : Function<File, String?> {
        override fun apply(input: File?): String? = input?.absolutePath

        companion object {
            val instance = AbsolutePathMapper()
        }
    }

    /**
     * Does a plain case-sensitive suffix match with no dot added: with extension png, both a.png
     * and apng are accepted, and A.PNG is not.
     */
    class ExtensionFilter constructor(private val mExtension: String) : FilenameFilter {
        override fun accept(file: File, filename: String): Boolean = filename.endsWith(mExtension)
    }
}
