package util

/**
 * Hash of several values, in order.
 */
object HashUtils {
    @JvmStatic
    fun hash(vararg values: Any?): Int = values.contentHashCode()
}
