package app.sdk.request

/** A request to the configurator's 3D scene: show these configurations as the selected ones. */
class Request(val instanceIds: List<Long>)
