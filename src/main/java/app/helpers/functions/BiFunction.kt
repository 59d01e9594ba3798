package app.helpers.functions

/** A function of the data layer. */
fun interface BiFunction<T, U, R> {
    fun call(first: T, second: U): R
}
