package com.talrerel.quadenix.visualization.gdxengine.core.callbacks

/** Told of the errors of a task of the configurator. */
fun interface ErrorHandler {
    fun onError(e: Exception)
}
