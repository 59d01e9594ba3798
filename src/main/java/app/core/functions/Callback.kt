package app.core.functions

/**
 * Receives a value.
 */
fun interface Callback<T> {
    fun call(value: T)
}
