package app.helpers.functions

/** A function of the data layer. */
fun interface Function<T, R> {
    fun call(value: T): R
}
