package app.tools

/**
 * Holder of a singleton built on first use from an argument; later arguments are ignored.
 */
open class SingletonHolderWithInit<out T, in A>(private val creator: (A) -> T) {
    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T {
        instance?.let { return it }
        return synchronized(this) {
            instance ?: creator(arg).also { instance = it }
        }
    }

    /** The singleton, once built. */
    fun instance(): T = instance ?: throw IllegalStateException("Not created yet")
}
