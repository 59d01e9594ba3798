package com.talrerel.quadenix.android.util.views

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatTextView
import java.io.File

/** The app's text view. */
open class TalrerelTextView : AppCompatTextView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /** Shows the text in the font family of this name, such as "sans-serif-condensed". */
    fun setFont(family: String) {
        typeface = Typeface.create(family, Typeface.NORMAL)
    }

    /** Shows the text in the font of this file; null for the default font. */
    fun setFont(file: File?) {
        typeface = if (file == null) Typeface.DEFAULT else Typeface.createFromFile(file)
    }

    /** Glyphs of a symbol font fill the line: no padding above and below them. */
    fun useSymbolFont() {
        includeFontPadding = false
    }

    /** Icons left, top, right and bottom of the text; 0 for none. */
    fun setDrawableResources(@DrawableRes left: Int, @DrawableRes top: Int, @DrawableRes right: Int, @DrawableRes bottom: Int) {
        setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom)
    }
}
