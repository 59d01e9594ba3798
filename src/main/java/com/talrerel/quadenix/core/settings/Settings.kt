package com.talrerel.quadenix.core.settings

import app.wrap.AppContext

/**
 * The app's settings that the content server's features decide.
 */
class Settings private constructor() {
    /** The cart's settings. */
    class Cart {
        /** Whether the cart is offered: the server's version turns it on (off until a catalogue is loaded). */
        fun isEnabled() = AppContext.features().isCartEnabled()
    }

    private val cart = Cart()

    fun cart() = cart

    companion object {
        @JvmStatic
        val instance = Settings()
    }
}
