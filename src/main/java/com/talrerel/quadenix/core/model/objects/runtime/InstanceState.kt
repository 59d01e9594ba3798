package com.talrerel.quadenix.core.model.objects.runtime

import java.io.Serializable

/**
 * The state of a part instance of a configuration (the furniture or an accessory): whether its
 * shades are doubled by an opaque lining, and whether it is turned a quarter.
 */
class InstanceState : Serializable {
    private var opaque = false

    var isRotated = false
        private set

    fun isOpaque() = opaque

    @JvmName("changeRotated")
    fun setRotated(rotated: Boolean) {
        isRotated = rotated
    }
}
