package com.talrerel.quadenix.android.util.views

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatButton
import androidx.core.widget.TextViewCompat

/**
 * The app's button, with icons around its label.
 */
open class TalrerelButton : AppCompatButton, TalrerelTintedView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /** Icons left, top, right and bottom of the label; 0 for none. */
    fun setDrawables(@DrawableRes left: Int, @DrawableRes top: Int, @DrawableRes right: Int, @DrawableRes bottom: Int) {
        setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom)
    }

    override fun setBackgroundTint(colors: ColorStateList?) {
        backgroundTintList = colors
    }

    /** Null keeps the text colour. */
    override fun setTopColor(colors: ColorStateList?) {
        if (colors != null) setTextColor(colors)
    }

    override fun setDrawableTint(colors: ColorStateList?) {
        TextViewCompat.setCompoundDrawableTintList(this, colors)
    }
}
