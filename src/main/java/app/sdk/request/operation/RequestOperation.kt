package app.sdk.request.operation

import app.sdk.request.Request

/** A request on its way to where it is handled, with how it is to be handled. */
class RequestOperation(val request: Request, val destination: Destination, val notifies: Boolean, val options: Set<Option>) {
    enum class Option { ANIMATED }

    /** What handles requests: the configurator's 3D scene. */
    fun interface Destination {
        fun handle(request: Request, options: Set<Option>)
    }

    fun run() = destination.handle(request, options)
}
