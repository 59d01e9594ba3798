package app.helpers.functions

/** A function of the data layer. */
fun interface TriFunction<T, U, V, R> {
    fun call(first: T, second: U, third: V): R
}
