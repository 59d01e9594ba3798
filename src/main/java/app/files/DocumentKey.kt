/*
 * Wraps a Document and a forceDownload flag as a serializable key whose equality and hash depend
 * only on the id read from document.dbId() at construction.
 */
package app.files

import app.util.CollectionUtils
import com.google.common.base.Optional
import com.talrerel.quadenix.core.model.objects.server.Document
import java.io.Serializable

class DocumentKey constructor(
    val document: Document,
    val forceDownload: Boolean
) : Serializable {
    private val documentId: Long = document.dbId()

    override fun equals(other: Any?) = other?.let {
        // Requires an exact class match, so subclass instances never compare equal, while keys
        // with the same id but different forceDownload values still do.
        if (it.javaClass == DocumentKey::class.java) {
            CollectionUtils.equal((it as DocumentKey).documentId, documentId)
        } else {
            false
        }
    } ?: false

    @Suppress("unused")
    private val documentSize = document.size()
    val directory: Optional<String> = document.directory()
    override fun hashCode() = CollectionUtils.hash(0, documentId)
}
