package com.talrerel.quadenix.android.util

import io.reactivex.functions.Consumer

/** Hands the errors of a task to a function. */
class ErrorForwarder(private val onError: (Throwable) -> Unit) : Consumer<Throwable> {
    override fun accept(throwable: Throwable) = onError(throwable)
}
