package com.talrerel.quadenix.core.model.enums.shades

/** The shade rotation a part supports, as the server names it. */
enum class ShadeRotationStyle(private val serverValue: String) {
    DEACTIVATED("deactivated");

    fun serverValue() = serverValue

    companion object {
        /** The style with this server value, DEACTIVATED for an unknown one. */
        @JvmStatic
        fun safeFromValue(value: String?) = values().firstOrNull { it.serverValue == value } ?: DEACTIVATED
    }
}
