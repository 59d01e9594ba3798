package com.talrerel.quadenix.core.model.application

import com.google.common.base.Optional
import com.talrerel.quadenix.core.model.enums.application.DirectoryType
import com.talrerel.quadenix.core.model.enums.application.ExternalDirectoryType
import com.talrerel.quadenix.core.model.objects.server.Document

/**
 * The app's files: documents, its directories, and plain file operations.
 */
interface FileApp {
    /** The document's local file, downloaded when missing or forced; null when it cannot be had. */
    fun file(document: Document, forceDownload: Boolean): String?

    fun file(document: Document): Optional<String>

    fun fileNoDownload(document: Document): String?

    fun filePathOrUrl(document: Document): String?

    fun fileIfExist(absolutePath: Optional<String>): Optional<String>

    fun copyFile(input: String, output: String): String?

    fun deleteIfExist(file: Optional<String>)

    fun delete(file: String)

    fun listFiles(directory: String, extension: String): List<String>

    fun directoryFor(directoryType: DirectoryType): String

    fun fileFor(directoryType: DirectoryType, andFileName: String): String

    fun externalDirectoryFor(directoryType: ExternalDirectoryType): String

    fun externalFileFor(directoryType: ExternalDirectoryType, andFileName: String): String

    fun file(directory: String, fileName: String): String

    fun createFileStream(path: String): FileStream

    fun writeStringToFile(file: String, content: String)

    fun updateUniqueFile(existingFile: Optional<String>, newFile: Optional<String>, newFileTargetAsString: String): Optional<String>

    fun clearFileCache()

    /** Downloads the URL to the file, replacing it. */
    fun download(documentId: Optional<Long>, url: String, absoluteFilePath: String)
}
