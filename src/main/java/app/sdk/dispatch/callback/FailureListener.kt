package app.sdk.dispatch.callback

/** Told when an operation of a queue fails. */
fun interface FailureListener {
    fun onFailed(exception: Exception)
}
