package com.talrerel.quadenix.core.model.application

/**
 * A text file written piece by piece.
 */
interface FileStream {
    fun append(toAppend: String): FileStream

    fun close()
}
