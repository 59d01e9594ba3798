package com.talrerel.quadenix.android.util

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.content.res.AppCompatResources
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.util.ui.ViewStyle

/**
 * Draws a view's background from a style: its shape, its colour, and a border.
 */
object ViewStyler {
    /** The corner radius of the rounded shape, in dp. */
    private const val CORNER_RADIUS_DP = 6f

    /** How a view is drawn; opaque backgrounds take [backgroundColor]. */
    class Style {
        var background = ViewStyle.Background.OPAQUE
        var shape = ViewStyle.Shape.ROUNDED
        var backgroundColor: ColorStateList? = null
        var shadow = true
        var bordered = false
        var borderColor: ColorStateList? = null
        var borderWidth = 0
    }

    /** A view whose background a style may draw. */
    interface StyleableView

    /** A frame a style may draw the background of. */
    class StyleableFrameLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), StyleableView

    /** Draws the view's background with this background and shape, without a border. */
    fun style(view: View, background: ViewStyle.Background, shape: ViewStyle.Shape) {
        applyStyle(view, Style().also {
            it.background = background
            it.shape = shape
        })
    }

    /** Draws the view's background with the style; without a shadow the view has no elevation. */
    fun applyStyle(view: View, style: Style) {
        val drawable = GradientDrawable()
        drawable.shape = if (style.shape == ViewStyle.Shape.OVAL) GradientDrawable.OVAL else GradientDrawable.RECTANGLE
        if (style.shape == ViewStyle.Shape.ROUNDED) {
            drawable.cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CORNER_RADIUS_DP, view.resources.displayMetrics)
        }
        drawable.color = when (style.background) {
            ViewStyle.Background.OPAQUE -> style.backgroundColor
            ViewStyle.Background.THEMABLE_NEUTRAL -> AppCompatResources.getColorStateList(view.context, R.color.buttons_themable_neutral_background)
            ViewStyle.Background.OPAQUE_INVERSE -> AppCompatResources.getColorStateList(view.context, R.color.buttons_opaque_inverse_background)
        }
        if (style.bordered) drawable.setStroke(style.borderWidth, style.borderColor)
        view.background = drawable
        if (!style.shadow) view.elevation = 0f
    }
}
