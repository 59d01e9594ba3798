/*
 * Routes the tinted-view calls for a button that shows only an image. The background tint goes to
 * the button's background, and both other tints end up as the image tint, so whichever is called
 * last wins.
 */
package com.talrerel.quadenix.android.util.views

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton

/** The app's image button: its icon takes the top colour. */
open class TalrerelImageButton : AppCompatImageButton, TalrerelTintedView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun setBackgroundTint(colors: ColorStateList?) {
        backgroundTintList = colors
    }

    /**
     * With no text to colour, the top colour tints the image instead.
     */
    override fun setTopColor(colors: ColorStateList?) = setDrawableTint(colors)

    override fun setDrawableTint(colors: ColorStateList?) {
        imageTintList = colors
    }
}
