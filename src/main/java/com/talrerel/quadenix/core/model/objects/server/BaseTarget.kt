package com.talrerel.quadenix.core.model.objects.server

/**
 * A place of a part that a shade or an accessory can go to.
 */
abstract class BaseTarget(private val id: Long, private var overridable: Boolean, val isRemovable: Boolean) {
    fun id() = id

    /** Whether a configuration may change what it holds. */
    fun overridable() = overridable

    fun setOverridable(overridable: Boolean) {
        this.overridable = overridable
    }
}
