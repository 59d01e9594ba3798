package com.talrerel.quadenix.android.util.views

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatButton

/**
 * The app's button, with icons around its label.
 */
open class TalrerelButton : AppCompatButton {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /** Icons left, top, right and bottom of the label; 0 for none. */
    fun setDrawables(@DrawableRes left: Int, @DrawableRes top: Int, @DrawableRes right: Int, @DrawableRes bottom: Int) {
        setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom)
    }
}
