package com.talrerel.quadenix.core.model.objects.runtime

import java.io.Serializable

/**
 * The state of a part instance of a configuration (the furniture or an accessory): whether its
 * shades are doubled by an opaque lining.
 */
class InstanceState : Serializable {
    private var opaque = false

    fun isOpaque() = opaque
}
