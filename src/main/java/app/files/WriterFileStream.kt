/*
 * Streams UTF-8 text to a file that is opened and truncated at construction; append writes and
 * returns the same stream for chaining, and close flushes then closes the writer.
 */
package app.files

import com.talrerel.quadenix.core.model.application.FileStream
import java.io.FileOutputStream
import java.io.OutputStreamWriter

class WriterFileStream constructor(
    filePath: String
) : FileStream {
    private val writer = OutputStreamWriter(FileOutputStream(filePath), Charsets.UTF_8)

    override fun append(toAppend: String): FileStream = this.apply {
        writer.write(toAppend)
    }

    override fun close() {
        writer.use { it.flush() }
    }
}
