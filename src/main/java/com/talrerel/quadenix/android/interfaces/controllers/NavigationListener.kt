package com.talrerel.quadenix.android.interfaces.controllers

import app.glide.request.AnimationDirection

/**
 * Told by a fragment navigation what it displays.
 */
interface NavigationListener<T> {
    /** An item is displayed; the direction is null when it is alone in the stack. */
    fun onNavigationChanged(item: T, direction: AnimationDirection?)

    /** The item displayed sits just above the root. */
    fun onRootReached() {}

    /** False while the listener can't take a new display. */
    fun isIdle(): Boolean = true
}
