package app.util

/**
 * Small helpers over values and collections.
 */
object CollectionUtils {
    @JvmStatic
    fun equal(a: Any?, b: Any?): Boolean = a == b

    /** Hash of a seed and values, in order. */
    @JvmStatic
    fun hash(seed: Int, vararg values: Any?): Int = 31 * seed + values.contentHashCode()

    @JvmStatic
    fun <T> listOf(vararg values: T): List<T> = values.toList()

    /** A lazy value without synchronization, for the main thread. */
    @JvmStatic
    fun <T> unsafeLazy(init: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, init)
}
