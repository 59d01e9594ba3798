package com.talrerel.quadenix.android.util.ui

/** What a styled view's background is made of. */
object ViewStyle {
    /** Its colour: the style's own, the theme's neutral button colour, or its inverse. */
    enum class Background { OPAQUE, THEMABLE_NEUTRAL, OPAQUE_INVERSE }

    enum class Shape { ROUNDED, OVAL }
}
