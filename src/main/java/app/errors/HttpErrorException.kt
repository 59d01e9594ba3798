package app.errors

import java.io.IOException

/**
 * An HTTP request answered with a status other than 2xx.
 */
class HttpErrorException(val code: Int, message: String) : IOException(message)
