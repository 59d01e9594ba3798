package app.errors

import java.io.IOException

/**
 * A write failed because the device has no space left.
 */
class DiskFullException(cause: IOException) : IOException(cause.message, cause)
