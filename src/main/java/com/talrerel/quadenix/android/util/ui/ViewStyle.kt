package com.talrerel.quadenix.android.util.ui

/** What a styled view's background is made of. */
object ViewStyle {
    /** Its colour: the style's own, or the theme's neutral button colour. */
    enum class Background { OPAQUE, THEMABLE_NEUTRAL }

    enum class Shape { ROUNDED, OVAL }
}
