/*
 * Wraps a Kotlin function as a Callable that returns the function's result.
 */
package cart.toolbox.callbacks

import java.util.concurrent.Callable

class FunctionCallable(private val action: () -> Any?) : Callable<Any?> {
    override fun call(): Any? {
        return action.invoke()
    }
}
