package com.talrerel.quadenix.android.util

import android.graphics.drawable.GradientDrawable
import android.view.View

/** Shapes of the app's views. */
object ViewUtils {
    /**
     * Gives the view a plain background with the chosen corners rounded by the radius; the
     * view's background tint colours it.
     */
    fun roundCorners(view: View, radius: Int, topLeft: Boolean, topRight: Boolean, bottomRight: Boolean, bottomLeft: Boolean) {
        fun r(rounded: Boolean) = if (rounded) radius.toFloat() else 0f
        view.background = GradientDrawable().apply {
            setColor(android.graphics.Color.WHITE)
            cornerRadii = floatArrayOf(r(topLeft), r(topLeft), r(topRight), r(topRight), r(bottomRight), r(bottomRight), r(bottomLeft), r(bottomLeft))
        }
    }
}
