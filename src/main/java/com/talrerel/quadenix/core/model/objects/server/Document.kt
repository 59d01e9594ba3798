package com.talrerel.quadenix.core.model.objects.server

import com.google.common.base.Optional
import java.io.Serializable

/**
 * A file of the catalogue served by the content server: its URL, size, and the sub-directory of
 * the cache it is stored in.
 */
open class Document(
    private val dbId: Long,
    private val url: String,
    private val size: Long = 0,
    private val directory: String? = null
) : Serializable {
    fun dbId() = dbId

    fun url() = url

    fun size() = size

    fun directory(): Optional<String> = Optional.fromNullable(directory)

    /** The name of its local file: the last segment of its URL. */
    fun fileName(): String = url.substringBefore('?').substringAfterLast('/')
}
