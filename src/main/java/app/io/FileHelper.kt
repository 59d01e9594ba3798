package app.io

import java.io.File

/**
 * File helpers.
 */
object FileHelper {
    /** Deletes a file, or a directory with its content. */
    @JvmStatic
    fun delete(file: File) = file.deleteRecursively()
}
